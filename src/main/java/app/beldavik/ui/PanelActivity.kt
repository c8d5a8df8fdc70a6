/*
 * Shows a bot's web panel in a WebView by opening an SSH session, reading the panel token,
 * forwarding the bot's port to loopback and loading the resulting URL. open() launches a coroutine
 * that builds the URL and either loads it or calls fail(). The WebViewClient's onPageFinished then
 * hides the overlay, unless fail() has already set the failed flag. The fields job, shown and
 * failed are shared by that coroutine, the WebView callbacks and onResume. Callers start the
 * screen through the companion intent(), whose extras onCreate requires.
 */
package app.beldavik.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.beldavik.R
import app.beldavik.core.BotInfo
import app.beldavik.data.Connections
import app.beldavik.data.ServerStore
import app.beldavik.databinding.ActivityPanelBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The panel screen: shows the bot's web panel in a WebView, loaded from
 * `http://127.0.0.1:<port>/?t=<token>` through a port forwarded over SSH.
 */
class PanelActivity : AppCompatActivity() {

    private lateinit var viewBinding: ActivityPanelBinding
    private lateinit var store: ServerStore
    private lateinit var serverId: String
    private lateinit var botDir: String
    /**
     * Zero means the port extra was missing, and onCreate treats it as invalid.
     */
    private var botPort = 0

    /**
     * Holds the current open() attempt, so a new attempt can cancel the old one before it writes
     * to the views.
     */
    private var job: Job? = null
    private var shown = false
    /**
     * Set by fail() and cleared by open(), so a page that finishes after an error does not hide
     * the error overlay.
     */
    private var failed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        viewBinding = ActivityPanelBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        viewBinding.root.padForSystemBars()
        store = ServerStore(this)

        serverId = intent.getStringExtra(EXTRA_SERVER).orEmpty()
        botDir = intent.getStringExtra(EXTRA_DIR).orEmpty()
        botPort = intent.getIntExtra(EXTRA_PORT, 0)
        // An empty string left by orEmpty() or a zero port closes the screen, and the return skips
        // WebView setup and open().
        if (serverId.isEmpty() || botDir.isEmpty() || botPort == 0) { finish(); return }
        title = intent.getStringExtra(EXTRA_TITLE)

        viewBinding.web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // No access to local files or content providers.
            allowFileAccess = false
            allowContentAccess = false
        }
        // Keep Autofill away from the panel and its input fields.
        viewBinding.web.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        viewBinding.web.webChromeClient = WebChromeClient()
        viewBinding.web.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the page itself, while true marks the request
            // as handled here.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Loopback pages stay in the WebView; any other link opens outside the app.
                if (request.url.host == "127.0.0.1") return false
                // runCatching absorbs the exception thrown when no app can open the link.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (!failed) {
                    shown = true // only a panel that loaded is reconnected in onResume
                    viewBinding.overlay.visibility = View.GONE
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a main-frame failure fails the panel; failed images or scripts are ignored.
                if (request.isForMainFrame) fail(getString(R.string.panel_failed))
            }

        }

        // Retry repeats the whole flow, including a new SSH call and port forward.
        viewBinding.retry.setOnClickListener { open() }
        viewBinding.close.setOnClickListener { finish() }

        onBackPressedDispatcher.addCallback(this) {
            // While the overlay is on screen, the back button is the close button.
            if (viewBinding.overlay.visibility == View.VISIBLE || !viewBinding.web.canGoBack()) {
                finish()
            } else {
                viewBinding.web.goBack()
            }
        }

        open()
    }

    override fun onResume() {
        // The check job?.isActive != true also holds when no job was ever launched.
        super.onResume()
        // Reconnect a panel that was shown once if its SSH connection has dropped.
        if (shown && (job?.isActive != true) && !Connections.isAlive(serverId)) open()
    }

    override fun onDestroy() {
        // Detach the WebView before destroying it.
        if (::viewBinding.isInitialized) {
            viewBinding.root.removeView(viewBinding.web)
            viewBinding.web.destroy()
        }
        super.onDestroy()
    }

    private fun open() {
        failed = false
        viewBinding.overlay.visibility = View.VISIBLE
        viewBinding.spinner.visibility = View.VISIBLE
        viewBinding.retry.visibility = View.GONE
        viewBinding.close.visibility = View.GONE
        viewBinding.message.text = getString(R.string.panel_connecting)

        // Cancelling first stops an older attempt from loading a URL or showing an error after
        // this one starts.
        job?.cancel()
        job = lifecycleScope.launch {
            try {
                val url = ssh(store, serverId) { gw ->
                    // No token means the panel is not running.
                    val token = gw.readToken(botDir) ?: throw PanelNotStarted()
                    "http://127.0.0.1:${gw.forward(botPort)}/?t=$token"
                }
                // The overlay stays visible until onPageFinished hides it.
                viewBinding.web.loadUrl(url)
            } catch (e: CancellationException) {
                // Rethrown so that an attempt cancelled by a newer open() or by the lifecycle ends
                // quietly instead of showing an error.
                throw e
            } catch (_: PanelNotStarted) {
                fail(getString(R.string.panel_not_started))
            } catch (e: Exception) {
                // Any other failure is shown through the text that friendly() builds for it.
                fail(e.friendly(this@PanelActivity, true))
            }
        }
    }

    /**
     * Swaps the spinner for the retry and close buttons, and keeps the overlay visible until
     * open() runs again.
     */
    private fun fail(message: String) {
        failed = true
        viewBinding.overlay.visibility = View.VISIBLE
        viewBinding.spinner.visibility = View.GONE
        viewBinding.retry.visibility = View.VISIBLE
        viewBinding.close.visibility = View.VISIBLE
        viewBinding.message.text = message
    }

    companion object {
        private const val EXTRA_SERVER = "server"
        private const val EXTRA_DIR = "dir"
        private const val EXTRA_PORT = "port"
        private const val EXTRA_TITLE = "title"

        /**
         * Packs the extras that onCreate reads back; a bot with port 0 makes the screen finish at
         * once.
         */
        fun intent(ctx: Context, serverId: String, bot: BotInfo, title: String) =
            Intent(ctx, PanelActivity::class.java)
                .putExtra(EXTRA_SERVER, serverId)
                .putExtra(EXTRA_DIR, bot.dir)
                .putExtra(EXTRA_PORT, bot.port)
                .putExtra(EXTRA_TITLE, title)
    }
}
