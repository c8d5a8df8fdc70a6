package app.beldavik.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.beldavik.R
import app.beldavik.core.BotInfo
import app.beldavik.core.InstallState
import app.beldavik.core.Installer
import app.beldavik.core.ServerStatus
import app.beldavik.data.AssetPackages
import app.beldavik.data.SavedServer
import app.beldavik.data.ServerStore
import app.beldavik.databinding.ActivityServerBinding
import app.beldavik.databinding.ItemBotBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The list of bots on one server. Stop asks first; start doesn't.
 */
class ServerActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_ID = "server"
        private const val EXTRA_NEW = "new"

        fun intent(ctx: Context, serverId: String, justAdded: Boolean = false) =
            Intent(ctx, ServerActivity::class.java)
                .putExtra(EXTRA_ID, serverId)
                .putExtra(EXTRA_NEW, justAdded)
    }

    private lateinit var binding: ActivityServerBinding
    private lateinit var store: ServerStore
    private lateinit var server: SavedServer
    private lateinit var installer: Installer
    private var job: Job? = null

    /** Opened from Add server just now, so an empty, uninstalled box means install. */
    private var justAdded = false

    /** The bots last drawn, used to title a bot in the working status. */
    private var shown: List<BotInfo> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        binding = ActivityServerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.padForSystemBars()

        store = ServerStore(this)
        // A missing extra or an id no longer in the store closes the screen.
        server = store.get(intent.getStringExtra(EXTRA_ID) ?: return finish()) ?: return finish()
        installer = Installer(AssetPackages(this))
        // Only on first creation; a recreated screen (for example after rotation) must not start
        // the install again.
        justAdded = savedInstanceState == null && intent.getBooleanExtra(EXTRA_NEW, false)

        binding.name.text = server.name
        binding.address.text = getString(R.string.server_address, server.user, server.host, server.port)
        binding.log.movementMethod = ScrollingMovementMethod()
        binding.refresh.setOnClickListener { refresh() }
    }

    override fun onResume() {
        super.onResume()
        // The server is unset when onCreate closed the screen early, so there is nothing to
        // refresh.
        if (::server.isInitialized) refresh()
    }

    private fun refresh() = run(getString(R.string.server_connecting)) {
        val (bots, status) = look()
        render(bots, status)
        // A server just added with no bots yet leads straight to installing;
        // only once, or Back to this screen would bounce into installing again.
        val prepare = justAdded && bots.isEmpty() && status != null && installer.installable(status).isNotEmpty()
        justAdded = false
        if (prepare) startActivity(InstallActivity.intent(this, server.id))
    }

    /** One connection: the bots found, and the install status if it can be read. */
    private suspend fun look(): Pair<List<BotInfo>, ServerStatus?> = ssh(store, server.id) {
        val bots = it.discoverBots()
        // An unreadable install status doesn't fail the connection; the bots still show and the
        // card stays hidden.
        bots to runCatching { installer.status(it) }.getOrNull()
    }

    private fun runService(bot: BotInfo, action: String) =
        run(getString(R.string.server_working, botTitle(this, bot, shown))) {
            val r = ssh(store, server.id) { it.service(bot.dir, action) }
            binding.log.text = r.text
            // Empty service output hides the log.
            binding.log.visibility = if (r.text.isEmpty()) View.GONE else View.VISIBLE
            val (bots, status) = look()
            render(bots, status)
        }

    private fun run(status: String, work: suspend () -> Unit) {
        // Only one connection runs at a time: a new refresh or service action cancels the old one,
        // so a slow earlier result can't redraw over a newer one.
        job?.cancel()
        binding.progress.visibility = View.VISIBLE
        binding.refresh.isEnabled = false
        binding.status.text = status
        job = lifecycleScope.launch {
            // Cancellation is rethrown, not shown, so a cancelled job never puts an error in the
            // status line.
            try { work() } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure, the bot list and install card are cleared so stale rows aren't left
                // beside the error.
                binding.bots.removeAllViews()
                binding.installCard.visibility = View.GONE
                binding.status.text = e.friendly(this@ServerActivity, usingKey = true)
            } finally {
                // A cancelled job leaves the bar and Refresh to the job that replaced it.
                if (isActive) {
                    binding.progress.visibility = View.INVISIBLE
                    binding.refresh.isEnabled = true
                }
            }
        }
    }

    internal fun render(bots: List<BotInfo>, status: ServerStatus? = null) {
        // Kept for runService, which titles the bot from this list.
        shown = bots
        val offered = renderInstallCard(bots, status)
        binding.bots.removeAllViews()
        binding.status.text = when {
            bots.isNotEmpty() -> resources.getQuantityString(R.plurals.server_found, bots.size, bots.size)
            // The install card already says there is nothing here.
            offered -> ""
            else -> getString(R.string.server_no_bots)
        }

        for (bot in bots) {
            val item = ItemBotBinding.inflate(layoutInflater, binding.bots, false)
            // The title is worked out against the whole list and is the one passed on to the
            // panel.
            val title = botTitle(this, bot, bots)
            item.botName.text = title
            item.botDetail.text = getString(R.string.bot_detail, bot.folder, bot.port)
            item.botState.text = getString(
                when {
                    bot.running -> R.string.state_running
                    !bot.installed -> R.string.state_no_service
                    else -> R.string.state_stopped
                },
            )
            // The panel only opens for a running bot.
            item.open.isEnabled = bot.running
            item.open.setOnClickListener {
                startActivity(PanelActivity.intent(this, server.id, bot, title))
            }
            item.toggle.text = getString(if (bot.running) R.string.stop else R.string.start)
            // Start and stop need an installed service, so a bot without one can't be toggled.
            item.toggle.isEnabled = bot.installed
            item.toggle.setOnClickListener {
                // Stopping asks first; starting goes straight through.
                if (bot.running) confirmStop(bot, title) else runService(bot, "start")
            }
            binding.bots.addView(item.root)
        }
    }

    /**
     * Show what this box is missing, per app. Returns whether it is drawn, so
     * the status line can stop saying the same thing the card already says.
     */
    private fun renderInstallCard(bots: List<BotInfo>, status: ServerStatus?): Boolean {
        val installables = status?.let(installer::installable).orEmpty()
        val installerState = status?.install
        val working = installerState?.kind == InstallState.Kind.RUNNING
        // No card when the status is unknown, or when nothing is missing and no install is
        // running.
        if (status == null || (installables.isEmpty() && !working)) {
            binding.installCard.visibility = View.GONE
            return false
        }
        // Dead or failed runs offer to continue.
        val failed = status.install.kind == InstallState.Kind.DEAD ||
            (status.install.kind == InstallState.Kind.DONE && !status.install.succeeded)
        val (title, text, button) = when {
            // Running wins over everything: the card must say what is
            // happening and not offer a second start.
            working -> Triple(R.string.card_running_title, R.string.card_running_text, R.string.install_view)
            failed -> Triple(R.string.card_failed_title, R.string.card_failed_text, R.string.install_continue)
            // A server with no bots gets different text than one with some missing.
            bots.isEmpty() -> Triple(R.string.card_install_title, R.string.card_install_text, R.string.install_bots)
            else -> Triple(R.string.card_more_title, R.string.card_more_text, R.string.install_bots)
        }
        // While a run is going with nothing left to install, the title gets an empty package list.
        binding.installTitle.text = getString(title, installables.joinToString(" · ") { packageTitle(this, it.id) })
        binding.installText.text = getString(text)
        binding.installButton.text = getString(button)
        binding.installButton.setOnClickListener {
            startActivity(InstallActivity.intent(this, server.id))
        }
        binding.installCard.visibility = View.VISIBLE
        return true
    }

    private fun confirmStop(bot: BotInfo, title: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.stop_title, title))
            .setMessage(R.string.stop_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.stop) { _, _ -> runService(bot, "stop") }
            .show()
    }
}
