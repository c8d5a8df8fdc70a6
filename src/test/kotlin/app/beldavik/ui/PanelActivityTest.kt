/*
 * Robolectric tests of opening a bot's web panel. It is opened from the server screen after
 * install and toggle, and directly while the bot is stopped, where retry succeeds once the service
 * starts. Either way the panel must load a local URL carrying the bot's token.
 */
package app.beldavik.ui

import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import app.beldavik.R
import app.beldavik.StubServer
import app.beldavik.StubServer.waitUntil
import app.beldavik.core.BotInfo
import app.beldavik.data.Connections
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
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PanelActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun server() = StubServer.fresh()

    private fun PanelActivity.loaded(): String {
        val web = findViewById<WebView>(R.id.web)!!
        waitUntil { shadowOf(web).lastLoadedUrl != null }
        val url = shadowOf(web).lastLoadedUrl
        val token = File(StubServer.home, "btc5m-bot/.panel_token").readText()
        assertTrue(url, Regex("http://127\\.0\\.0\\.1:\\d+/\\?t=" + Regex.escape(token)).matches(url))
        return url
    }

    @Test
    fun opensTheRunningBotsPanel() {
        val s = StubServer.saved()
        StubServer.installBots(s)
        val screen = Robolectric.buildActivity(ServerActivity::class.java, ServerActivity.intent(app, s.id)).setup().get()
        val bots = screen.findViewById<LinearLayout>(R.id.bots)!!
        waitUntil { bots.childCount == 2 }
        // loaded checks btc5m-bot's token, so the second row must be that bot. It is opened only
        // once its open button is enabled.
        bots.getChildAt(1).findViewById<View>(R.id.toggle)!!.performClick()
        waitUntil { bots.childCount == 2 && bots.getChildAt(1).findViewById<View>(R.id.open)!!.isEnabled }
        bots.getChildAt(1).findViewById<View>(R.id.open)!!.performClick()

        val panel = Robolectric.buildActivity(PanelActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val url = panel.loaded()
        // Fetches the page for real, so the local port must reach the bot's panel.
        val page = URL(url).readText()
        assertTrue(page, page.contains("btc5m-bot panel"))

        // Back after following a link in the panel goes back a page and keeps the screen.
        val view = panel.findViewById<WebView>(R.id.web)!!
        val web = shadowOf(view)
        // onPageFinished plus two history entries stand for a followed link, so back has a page to
        // return to.
        web.webViewClient.onPageFinished(view, url)
        web.pushEntryToHistory(url)
        web.pushEntryToHistory("$url&page=2")
        panel.onBackPressedDispatcher.onBackPressed()
        // Back goes back once in the WebView instead of finishing the activity.
        assertEquals(1, web.goBackInvocations)
        assertFalse(panel.isFinishing)
    }

    @Test
    fun offersRetryWhileThePanelIsNotStarted() {
        val s = StubServer.saved()
        StubServer.installBots(s)
        val bot = BotInfo("/root/btc5m-bot", "spike-bot-v2", 18081, hasToken = false, running = false, installed = true)
        val panel = Robolectric.buildActivity(PanelActivity::class.java, PanelActivity.intent(app, s.id, bot, "5m")).setup().get()
        val message = panel.findViewById<TextView>(R.id.message)!!
        waitUntil { message.text.toString() == app.getString(R.string.panel_not_started) }
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.retry)!!.visibility)
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.close)!!.visibility)

        // Starting the service over the saved connection and then tapping retry must end in a
        // loaded panel.
        Connections.get(ServerStore(app), s.id).service(bot.dir, "start")
        panel.findViewById<View>(R.id.retry)!!.performClick()
        panel.loaded()
    }
}
