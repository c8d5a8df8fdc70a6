/*
 * Robolectric tests of the install screen against a fresh stub server. They cover the checks shown
 * before installing, a full install that ends on the success card and leaves bot files on the
 * server, and a failed install from a damaged manifest followed by a retry with the real packages.
 */
package app.beldavik.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.beldavik.R
import app.beldavik.StubServer
import app.beldavik.StubServer.waitUntil
import app.beldavik.core.InstallProgress
import app.beldavik.core.InstallState
import app.beldavik.core.Installer
import app.beldavik.core.PackageSource
import app.beldavik.data.AssetPackages
import app.beldavik.data.Connections
import app.beldavik.data.SavedServer
import app.beldavik.data.ServerStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun server() = StubServer.fresh()

    /**
     * Opens the install screen for a saved server and waits until the probe results are shown.
     */
    private fun checked(s: SavedServer): InstallActivity {
        val screen = Robolectric.buildActivity(InstallActivity::class.java, InstallActivity.intent(app, s.id)).setup().get()
        waitUntil { screen.findViewById<View>(R.id.checkSection)!!.visibility == View.VISIBLE }
        return screen
    }

    /**
     * The text of the view with the given id in each child row, in order.
     */
    private fun LinearLayout.texts(id: Int) = List(childCount) { getChildAt(it).findViewById<TextView>(id)!!.text.toString() }

    private fun InstallActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun checksTheServerAndBlocksWhatCannotWork() {
        val screen = checked(StubServer.saved())
        val checks = screen.findViewById<LinearLayout>(R.id.checks)!!
        val titles = checks.texts(R.id.rowTitle)
        assertEquals(app.getString(R.string.check_system), titles.first())
        assertTrue(titles.containsAll(listOf(app.getString(R.string.check_specs), app.getString(R.string.check_admin))))
        // The first detail is the OS name the stub server reports, so the system row leads.
        assertEquals("Ubuntu 24.04.1 LTS", checks.texts(R.id.rowDetail).first())
        // The stub has no known location, so one row reads unknown.
        assertTrue(checks.texts(R.id.rowDetail).contains(app.getString(R.string.check_location_unknown)))
        assertTrue(screen.text(R.id.planList).contains(app.getString(R.string.bot_name_15m)))
        val action = screen.findViewById<TextView>(R.id.action)!!
        assertEquals(app.getString(R.string.install_start), action.text.toString())
        assertTrue(action.isEnabled)

        // A second saved() registers another id with another key. The checks are then rendered
        // directly, with admin forced to none.
        val gw = Connections.get(ServerStore(app), StubServer.saved().id)
        val installer = Installer(AssetPackages(app))
        screen.renderChecks(installer.probe(gw).copy(admin = "none"), installer.status(gw))
        // With admin none the admin check blocks, which disables the action and shows the blocked
        // status.
        assertFalse(action.isEnabled)
        assertEquals(app.getString(R.string.install_blocked), screen.text(R.id.status))
    }

    @Test
    fun installsTheBotsToTheSuccessCard() {
        val s = StubServer.saved()
        val screen = checked(s)
        screen.findViewById<View>(R.id.action)!!.performClick()
        // Two minutes, because the install really runs on the stub server.
        waitUntil(120_000) { screen.findViewById<View>(R.id.resultCard)!!.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.done_title), screen.text(R.id.resultTitle))
        val steps = screen.findViewById<LinearLayout>(R.id.steps)!!
        assertEquals(listOf("✓", "✓", "✓", "✓", "✓"), steps.texts(R.id.rowIcon))
        assertTrue(screen.text(R.id.resultList).contains(app.getString(R.string.done_notice)))
        // Bot files land under the stub's home, and the service unit one level up, in the stub's
        // own etc tree.
        assertTrue(File(StubServer.home, "btc5m-bot/deploy/service.sh").exists())
        assertTrue(File(StubServer.home, "../etc/systemd/system/btc15m-bot.service").exists())

        val server = Robolectric.buildActivity(ServerActivity::class.java, ServerActivity.intent(app, s.id)).setup().get()
        // Once installed, the server screen lists both bots and hides the install card.
        waitUntil { server.findViewById<LinearLayout>(R.id.bots)!!.childCount == 2 }
        assertEquals(View.GONE, server.findViewById<View>(R.id.installCard)!!.visibility)
    }

    @Test
    fun aDamagedPackageEndsInTheChecksumFailureAndRetryResumes() {
        val s = StubServer.saved()
        val screen = checked(s)
        val real = AssetPackages(app)
        val damaged = object : PackageSource {
            // Only the checksum fields change and the files opened are the real ones, so the
            // failure is a checksum mismatch.
            override fun manifest() = real.manifest().replace(Regex(" [0-9a-f]{64} "), " ${"0".repeat(64)} ")
            override fun open(file: String) = real.open(file)
        }
        val installer = Installer(damaged)
        val gw = Connections.get(ServerStore(app), s.id)
        assertTrue(installer.start(gw, installer.packages))
        var poll = installer.poll(gw, 0)
        // Sleeps 200 ms after each poll until the run leaves RUNNING.
        while (poll.state.kind == InstallState.Kind.RUNNING) poll = installer.poll(gw, 0).also { Thread.sleep(200) }
        // Progress is rebuilt from the collected lines and rendered directly, outside the screen's
        // own installer.
        val progress = InstallProgress(installer.packages.map { it.id })
        poll.lines.forEach(progress::feed)
        screen.renderProgress(progress)
        assertEquals(app.getString(R.string.fail_title), screen.text(R.id.resultTitle))
        assertEquals(app.getString(R.string.fail_checksum), screen.text(R.id.resultText))

        // Retry resumes with the app's own packages.
        screen.findViewById<View>(R.id.action)!!.performClick()
        waitUntil(120_000) { screen.text(R.id.resultTitle) == app.getString(R.string.done_title) }
    }
}
