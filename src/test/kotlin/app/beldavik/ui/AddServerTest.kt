/*
 * Robolectric tests of adding a server against the local stub SSH server, which is fresh for each
 * test. The success path pins the fingerprint shown, saves the record, installs the app's own key
 * and clears the password. The refusal path covers empty fields, a declined fingerprint and a
 * wrong password, in that order on one screen.
 */
package app.beldavik.ui

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.beldavik.R
import app.beldavik.StubServer
import app.beldavik.StubServer.waitUntil
import app.beldavik.core.HostSpec
import app.beldavik.core.SshGateway
import app.beldavik.data.ServerStore
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AddServerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun server() = StubServer.fresh()

    private fun open(): AddServerActivity {
        // Robolectric now fails on activities missing from the manifest, so the started add screen
        // must be declared.
        shadowOf(app).checkActivities(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.add)!!.performClick()
        // Robolectric does not launch started activities, so the add screen is built from the
        // intent the add button produced.
        val intent: Intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(AddServerActivity::class.java, intent).setup().get()
    }

    /**
     * Fills the form and taps connect. The name is always the same fixed text.
     */
    private fun AddServerActivity.fill(host: String, password: String) {
        findViewById<EditText>(R.id.host)!!.setText(host)
        findViewById<EditText>(R.id.port)!!.setText(StubServer.port.toString())
        findViewById<EditText>(R.id.password)!!.setText(password)
        findViewById<EditText>(R.id.name)!!.setText("Stand-in")
        findViewById<TextView>(R.id.connect)!!.performClick()
    }

    private fun fingerprintDialog(): AlertDialog {
        // The dialog appears asynchronously, so the looper runs until it shows.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun addsTheServerWithTheAppsOwnKey() {
        val add = open()
        add.fill("127.0.0.1", StubServer.password)
        val dialog = fingerprintDialog()
        // The dialog must show the same fingerprint that ssh-keygen reports for the host key.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains(StubServer.fingerprint()))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { add.isFinishing }

        val next = shadowOf(add).nextStartedActivity
        assertEquals(ServerActivity::class.java.name, next.component!!.className)
        // The server screen opens with new set to true and the saved id, and exactly one record
        // exists.
        assertTrue(next.getBooleanExtra("new", false))
        val saved = ServerStore(app).list().single()
        assertEquals(next.getStringExtra("server"), saved.id)
        assertEquals("Stand-in", saved.name)
        // The public key must sit in authorized_keys, and a key-only connect with the saved host
        // key and private key must run a command.
        assertTrue(saved.publicKeyLine in StubServer.authorizedKeys)
        val spec = HostSpec("127.0.0.1", StubServer.port, "root")
        SshGateway.connect(spec, Base64.getDecoder().decode(saved.hostKeyBase64), privateKeyPem = ServerStore(app).privateKey(saved.id))
            .use { assertEquals("ok", it.exec("echo ok").out.trim()) }
        assertEquals("", add.findViewById<EditText>(R.id.password)!!.text.toString())
    }

    @Test
    fun refusesWhatCannotBeAdded() {
        val add = open()
        // Empty host and password are flagged together.
        add.fill("", "")
        // Both errors show together, so every empty field is flagged before any connect.
        assertNotNull(add.findViewById<TextInputLayout>(R.id.hostLayout)!!.error)
        assertNotNull(add.findViewById<TextInputLayout>(R.id.passwordLayout)!!.error)

        // Declining the fingerprint stops quietly.
        add.fill("127.0.0.1", StubServer.password)
        fingerprintDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { add.findViewById<TextView>(R.id.connect)!!.isEnabled }
        // Declining leaves the log empty and enables connect again.
        assertEquals("", add.findViewById<TextView>(R.id.log)!!.text.toString())

        // A wrong password reads as such.
        add.fill("127.0.0.1", "wrong-password")
        fingerprintDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val log = add.findViewById<TextView>(R.id.log)!!
        // With the wrong password the login fails with the auth error. No record is saved and no
        // key reaches the server.
        waitUntil { log.text.toString() == app.getString(R.string.err_auth) }
        assertTrue(ServerStore(app).list().isEmpty())
        assertEquals("", StubServer.authorizedKeys)
    }
}
