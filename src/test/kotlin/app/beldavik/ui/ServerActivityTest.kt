/*
 * Drives ServerActivity under Robolectric against a StubServer that is reset before every test.
 * Each test opens the screen through the activity's own intent builder, then polls with waitUntil
 * until the status text, the bot rows or the install card show the expected resource string. The
 * helpers read the status line, the rows of the bots list and texts inside one row. The tests
 * cover bot listing, starting and stopping, the install card's states and the reasons a server
 * cannot be used.
 */
package app.beldavik.ui

import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.beldavik.R
import app.beldavik.StubServer
import app.beldavik.StubServer.waitUntil
import app.beldavik.data.SavedServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServerActivityTest {
    /**
     * The application context is used both to build intents and to resolve expected strings, so
     * assertions compare against the same resources the screen uses.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun server() = StubServer.fresh()

    /**
     * setup() takes the activity through create, start and resume, so loading has already begun
     * when the test starts polling.
     */
    private fun open(s: SavedServer, justAdded: Boolean = false): ServerActivity =
        Robolectric.buildActivity(ServerActivity::class.java, ServerActivity.intent(app, s.id, justAdded)).setup().get()

    private fun ServerActivity.status() = findViewById<TextView>(R.id.status)!!.text.toString()

    /**
     * Returns the rows in layout order; the list is empty until the bots load, which is why tests
     * wait on its size or use getOrNull.
     */
    private fun ServerActivity.rows() = findViewById<LinearLayout>(R.id.bots)!!.let { l -> List(l.childCount) { l.getChildAt(it) } }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun listsTheBotsOnTheServer() {
        val s = StubServer.saved()
        StubServer.installBots(s)
        val screen = open(s)
        // The status uses the plural form for count 2, with 2 as its argument, once both installed
        // bots are found.
        waitUntil { screen.status() == app.resources.getQuantityString(R.plurals.server_found, 2, 2) }
        val rows = screen.rows()
        // The expected order puts 15m first, so rows[1] is the 5m bot, whose detail names
        // "btc5m-bot" and port 18081.
        assertEquals(listOf(app.getString(R.string.bot_name_15m), app.getString(R.string.bot_name_5m)), rows.map { it.text(R.id.botName) })
        assertEquals(app.getString(R.string.bot_detail, "btc5m-bot", 18081), rows[1].text(R.id.botDetail))
        assertTrue(rows.all { it.text(R.id.botState) == app.getString(R.string.state_stopped) })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.installCard)!!.visibility)
    }

    @Test
    fun startsAtOnceAndStopsAfterAsking() {
        val s = StubServer.saved()
        StubServer.installBots(s)
        val screen = open(s)
        waitUntil { screen.rows().size == 2 }
        // Starting asks for no confirmation, but the new state appears later, so it is polled.
        screen.rows()[1].findViewById<View>(R.id.toggle)!!.performClick()
        waitUntil { screen.rows().getOrNull(1)?.text(R.id.botState) == app.getString(R.string.state_running) }
        // A running bot has a .panel_token file in its directory under the stub home; stopping it
        // removes the file.
        assertTrue(File(StubServer.home, "btc5m-bot/.panel_token").exists())
        assertTrue(screen.findViewById<TextView>(R.id.log)!!.text.contains("running"))

        // Stopping, unlike starting, opens a confirmation dialog, and the positive button carries
        // the stop out.
        screen.rows()[1].findViewById<View>(R.id.toggle)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { screen.rows().getOrNull(1)?.text(R.id.botState) == app.getString(R.string.state_stopped) }
        assertFalse(File(StubServer.home, "btc5m-bot/.panel_token").exists())
    }

    @Test
    fun showsTheInstallCardForWhatTheServerLacks() {
        val s = StubServer.saved()
        val card = { screen: ServerActivity -> screen.findViewById<TextView>(R.id.installTitle)!!.text.toString() }
        val names = app.getString(R.string.bot_name_5m) + " · " + app.getString(R.string.bot_name_15m)

        // Just added and empty: the install screen opens by itself, once.
        val added = open(s, justAdded = true)
        waitUntil { card(added) == app.getString(R.string.card_install_title, names) }
        assertEquals(InstallActivity::class.java.name, shadowOf(added).nextStartedActivity.component!!.className)
        added.findViewById<View>(R.id.refresh)!!.performClick()
        waitUntil { added.findViewById<View>(R.id.refresh)!!.isEnabled }
        // nextStartedActivity removes the launch it returns, so null here shows that the refresh
        // did not open the install screen a second time.
        assertNull(shadowOf(added).nextStartedActivity)

        // Fakes an install in progress: a log whose first line names both bots, and a pid file
        // holding this test process's own pid, which is alive.
        val install = File(StubServer.home, ".beldavik/install").apply { mkdirs() }
        File(install, "log").writeText("@@PB begin btc5m btc15m\n")
        File(install, "pid").writeText(ProcessHandle.current().pid().toString())
        val running = open(s)
        waitUntil { card(running) == app.getString(R.string.card_running_title, names) }

        // Removing the pid and writing exit code 1 turns the same install into a failed one.
        File(install, "pid").delete()
        File(install, "exit").writeText("1\n")
        val failed = open(s)
        waitUntil { card(failed) == app.getString(R.string.card_failed_title, names) }
    }

    @Test
    fun tellsWhyTheServerCannotBeUsed() {
        val s = StubServer.saved()
        // With the stub stopped, the connection cannot be made and the status shows the network
        // error.
        StubServer.stop()
        val down = open(s)
        waitUntil { down.status() == app.getString(R.string.err_network) }

        // A freshly started stub no longer matches what was saved for s, so the status reports
        // err_changed.
        StubServer.fresh()
        val changed = open(s)
        waitUntil { changed.status() == app.getString(R.string.err_changed) }

        // Deleting the stored key file for this server id makes the screen report err_key_lost.
        File(app.filesDir, "keys/${s.id}.pem").delete()
        val lost = open(s)
        waitUntil { lost.status() == app.getString(R.string.err_key_lost) }
    }
}
