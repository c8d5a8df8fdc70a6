package app.beldavik.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.beldavik.R
import app.beldavik.core.AuthFailed
import app.beldavik.core.BotPackage
import app.beldavik.core.Check
import app.beldavik.core.HostKeyChanged
import app.beldavik.core.InstallProgress
import app.beldavik.core.InstallState
import app.beldavik.core.Installer
import app.beldavik.core.Level
import app.beldavik.core.Probe
import app.beldavik.core.ServerStatus
import app.beldavik.core.Topic
import app.beldavik.core.checks
import app.beldavik.core.diskNeededMb
import app.beldavik.data.AssetPackages
import app.beldavik.data.KeyLost
import app.beldavik.data.SavedServer
import app.beldavik.data.ServerStore
import app.beldavik.databinding.ActivityInstallBinding
import app.beldavik.databinding.ItemRowBinding
import com.google.android.material.color.MaterialColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Prüfen → installieren → Fortschritt folgen, ein Bildschirm.
 */
class InstallActivity : AppCompatActivity() {

    private lateinit var binding: ActivityInstallBinding
    private lateinit var store: ServerStore
    /**
     * Assigned only when the store knows the id; otherwise onCreate finishes first, so no other
     * method may run before it.
     */
    private lateinit var server: SavedServer
    private lateinit var installer: Installer
    /**
     * The one coroutine in flight. check, install and retry cancel it before replacing it, so a
     * stale poll loop cannot keep drawing over a newer screen.
     */
    private var job: Job? = null

    /**
     * Was von der Liste übrig ist (verfügbar und noch nicht da). Nie leer, wenn die Schaltfläche Installieren heißt.
     */
    private var todo: List<BotPackage> = emptyList()

    /** Zeilen der Schritte nach ihrem Kennzeichen. */
    private val rows = mutableMapOf<String, ItemRowBinding>()

    /** Zuletzt gezeichnete Lage. */
    private var progress: InstallProgress? = null

    /** Ob das Rohprotokoll aufgeklappt ist. */
    private var logOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        binding = ActivityInstallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.padForSystemBars()

        store = ServerStore(this)
        // A missing extra and an id the store does not know both give null and close the screen
        // before any lateinit field is read.
        val found = intent.getStringExtra(EXTRA_ID)?.let(store::get)
        if (found == null) {
            finish()
            return
        }
        server = found
        installer = Installer(AssetPackages(this))

        binding.address.text =
            getString(R.string.server_address, server.user, server.host, server.port)
        // Only the log is redrawn, from whichever progress was drawn last.
        binding.logToggle.setOnClickListener {
            logOpen = !logOpen
            renderLog()
        }
        binding.secondary.setOnClickListener { check() }

        check()
    }

    /** Startet den Prüflauf neu. */
    private fun check() {
        job?.cancel()
        showBusy(getString(R.string.install_checking))
        job = lifecycleScope.launch {
            guarded {
                // If the server already reports a running install, the checks are skipped and that
                // job is followed with a progress built without package ids, so its steps come
                // only from the log lines.
                val st = ssh(store, server.id) { installer.status(it) }
                if (st.install.kind == InstallState.Kind.RUNNING) {
                    follow(InstallProgress())
                    return@guarded
                }
                renderChecks(ssh(store, server.id) { installer.probe(it) }, st)
            }
        }
    }

    /** Spielt die Bots aus [todo] auf und folgt dem Lauf. */
    private fun install() {
        job?.cancel()
        val picked = todo
        val fresh = InstallProgress(picked.map { it.id })
        // A total of 1 rather than 0 makes stepText show 0 % at once, since it prints a percentage
        // only when total > 0. The bar and rows also appear before any connection is made.
        fresh.uploading(0, 1)
        renderProgress(fresh)
        job = lifecycleScope.launch {
            guarded {
                // start() reports whether it began a new job; if not, a fresh progress follows the
                // server's job.
                val started = ssh(store, server.id) { gw ->
                    installer.start(gw, picked) { sent, total ->
                        runOnUiThread {
                            // Keep the upload byte counter live. Once this screen moves on (or the
                            // step has completed) the callback is stale or late, so it must not
                            // repaint over the new screen.
                            if (progress === fresh && fresh.step("upload").state == InstallProgress.State.RUNNING) {
                                fresh.uploading(sent, total)
                                renderProgress(fresh)
                            }
                        }
                    }
                }
                follow(if (started) fresh else InstallProgress())
            }
        }
    }

    private fun retry() {
        job?.cancel()
        showBusy(getString(R.string.install_checking))
        job = lifecycleScope.launch {
            guarded {
                val st = ssh(store, server.id) { installer.status(it) }
                // Recomputed from a fresh status, so a retry sends only what the server still
                // lacks.
                todo = installer.installable(st)
                when {
                    // A job is already running on the server, so follow it instead of restarting.
                    st.install.kind == InstallState.Kind.RUNNING -> follow(InstallProgress())
                    // check() and install() cancel this very coroutine through job and launch
                    // their own. Because they do not suspend, this block simply ends after they
                    // return.
                    todo.isEmpty() -> check()
                    else -> install()
                }
            }
        }
    }

    /**
     * Fängt Fehler am Rand und zeigt sie an. Abbrüche gehen als solche durch.
     */
    private suspend fun guarded(work: suspend () -> Unit) {
        try {
            work()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            showError(e.friendly(this, usingKey = true))
        }
    }

    /**
     * Fragt den Lauf in Abständen ab, bis er fertig ist; bei Verbindungsfehlern wird neu verbunden.
     */
    private suspend fun follow(fresh: InstallProgress) {
        renderProgress(fresh)
        // Count of log lines already fed. Each poll asks from here, so no line is fed twice; for
        // example, 12 lines on the first poll make the next request start at 12.
        var offset = 0
        while (true) {
            try {
                val view = ssh(store, server.id) { installer.poll(it, offset) }
                view.lines.forEach(fresh::feed)
                offset += view.lines.size
                // A job that stopped on the server without the log bringing the progress to a
                // finished state is handed to died().
                if (view.state.kind != InstallState.Kind.RUNNING && !fresh.finished) {
                    fresh.died()
                }
                renderProgress(fresh)
                // Returns only after the final state has been drawn, which includes the result
                // card.
                if (fresh.finished) return
                delay(POLL_MS)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Schlüssel- und Anmeldefehler löst ein neuer Versuch nicht; sie gehen durch.
                if (e is HostKeyChanged || e is AuthFailed || e is KeyLost) throw e
                // The offset is kept, so after reconnecting only new lines are fetched. The loop
                // keeps trying until a poll succeeds or the job is cancelled.
                renderProgress(fresh, lost = true)
                delay(RECONNECT_MS)
            }
        }
    }

    private fun showBusy(text: String) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The spinner replaces the bar, and both sections and both buttons are hidden, so nothing
        // can be pressed while the check runs.
        binding.busy.visibility = View.VISIBLE
        binding.bar.visibility = View.INVISIBLE
        setStatus(text)
        binding.checkSection.visibility = View.GONE
        binding.stepSection.visibility = View.GONE
        binding.action.visibility = View.GONE
        binding.secondary.visibility = View.GONE
    }

    private fun showError(message: String) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding.busy.visibility = View.INVISIBLE
        binding.bar.visibility = View.INVISIBLE
        setStatus(message)
        binding.keepNote.visibility = View.GONE
        binding.action.visibility = View.VISIBLE
        binding.action.isEnabled = true
        binding.action.text = getString(R.string.retry)
        // Retry from an error always starts again from the checks, whichever step failed.
        binding.action.setOnClickListener { check() }
        binding.secondary.visibility = View.GONE
    }

    private fun setStatus(text: String) {
        binding.status.text = text
        binding.status.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Zeichen und Farbe links in der Zeile. */
    private fun mark(row: ItemRowBinding, m: Mark) {
        row.rowSpin.visibility = if (m == Mark.RUNNING) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the icon's space, so the title does not shift while the
        // spinner shows.
        row.rowIcon.visibility = if (m == Mark.RUNNING) View.INVISIBLE else View.VISIBLE

        val quiet = MaterialColors.getColor(row.root, com.google.android.material.R.attr.colorOutline)
        val (glyph, color) = when (m) {
            Mark.OK -> "✓" to getColor(R.color.ok)
            Mark.WARN -> "!" to getColor(R.color.warn)
            Mark.BAD -> "✕" to MaterialColors.getColor(row.root, androidx.appcompat.R.attr.colorError)
            Mark.INFO -> "i" to quiet
            Mark.PENDING -> "○" to quiet
            Mark.SKIPPED -> "–" to quiet
            Mark.RUNNING -> "" to quiet
        }
        row.rowIcon.text = glyph
        row.rowIcon.setTextColor(color)
    }

    /** Unterzeile, nur sichtbar wenn nicht leer. */
    private fun detail(row: ItemRowBinding, text: String) {
        row.rowDetail.text = text
        row.rowDetail.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Zeichnet die Server-Zeilen und den Plan. */
    internal fun renderChecks(p: Probe, st: ServerStatus) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        todo = installer.installable(st)
        // At least 1, so disk needs are judged for one bot even when nothing is left to install;
        // checkText uses the same floor.
        val found = checks(p, todo.size.coerceAtLeast(1))

        binding.checks.removeAllViews()

        // Speicher und Platte beide in Ordnung: eine gemeinsame Zeile.
        val specs = found
            .filter { it.topic == Topic.MEMORY || it.topic == Topic.DISK }
            .all { it.level == Level.OK }

        // CPU und Dienst sagen bei OK nichts; die Platte fällt weg, wenn Specs zusammengefasst werden.
        found.filter { c ->
            !(c.level == Level.OK && (c.topic == Topic.CPU || c.topic == Topic.SERVICE)) &&
                !(specs && c.topic == Topic.DISK)
        }.forEach { c ->
            val row = ItemRowBinding.inflate(layoutInflater, binding.checks, false)
            mark(row, when (c.level) {
                Level.OK -> Mark.OK
                Level.INFO -> Mark.INFO
                Level.WARN -> Mark.WARN
                Level.BLOCK -> Mark.BAD
            })
            row.rowTitle.setText(when (c.topic) {
                Topic.SYSTEM -> R.string.check_system
                Topic.CPU -> R.string.check_cpu
                // When specs is true, the memory row stands for memory and disk together, and its
                // detail below names both sizes.
                Topic.MEMORY -> if (specs) R.string.check_specs else R.string.check_memory
                Topic.DISK -> R.string.check_disk
                Topic.ADMIN -> R.string.check_admin
                Topic.SERVICE -> R.string.check_service
                Topic.LOCATION -> R.string.check_location
            })
            detail(row, if (specs && c.topic == Topic.MEMORY)
                getString(R.string.check_specs_ok, sizeText(p.memMb), sizeText(p.diskMb))
            else checkText(c, p))
            binding.checks.addView(row.root)
        }

        binding.planList.text = if (todo.isEmpty()) getString(R.string.plan_nothing)
            else todo.joinToString("\n") { "• ${planName(it)}" }
        val notes = buildList {
            // Foreign packages are noted even when nothing is left to install; the notes are
            // separated by blank lines.
            if (todo.isNotEmpty()) add(getString(R.string.plan_note))
            installer.packages
                .filter { st.state(it.id) == "foreign" }
                .forEach { add(getString(R.string.plan_foreign, planName(it))) }
        }
        binding.planNote.text = notes.joinToString("\n\n")
        binding.planNote.visibility =
            if (notes.isEmpty()) View.GONE else View.VISIBLE

        // Any BLOCK check disables Install. With nothing to install, the action is Done and stays
        // enabled, and no blocked status is shown.
        val blocked = found.any { it.level == Level.BLOCK }
        binding.busy.visibility = View.INVISIBLE
        binding.bar.visibility = View.INVISIBLE
        setStatus(if (blocked && todo.isNotEmpty()) getString(R.string.install_blocked) else "")
        binding.checkSection.visibility = View.VISIBLE
        binding.stepSection.visibility = View.GONE

        binding.action.visibility = View.VISIBLE
        if (todo.isEmpty()) {
            binding.action.text = getString(R.string.done_button)
            binding.action.isEnabled = true
            binding.action.setOnClickListener { finish() }
        } else {
            binding.action.text = getString(R.string.install_start)
            binding.action.isEnabled = !blocked
            binding.action.setOnClickListener { install() }
        }
        // The secondary button reruns the checks (set in onCreate).
        binding.secondary.visibility = View.VISIBLE
    }

    private fun planName(pkg: BotPackage): String =
        getString(R.string.plan_item, packageTitle(this, pkg.id))

    private fun checkText(c: Check, p: Probe) = when (c.topic) {
        Topic.SYSTEM -> when (c.code) {
            "ok" -> p.osName
            "old" -> getString(R.string.check_system_old, p.osName)
            "untested" -> getString(R.string.check_system_untested, p.osName)
            else -> getString(R.string.check_system_other, p.osName)
        }
        Topic.CPU -> if (c.code == "ok") p.arch else getString(R.string.check_cpu_other, p.arch)
        Topic.MEMORY -> if (c.code == "ok") sizeText(p.memMb)
            else getString(R.string.check_memory_low, sizeText(p.memMb))
        Topic.DISK -> when (c.code) {
            "ok" -> getString(R.string.check_disk_ok, sizeText(p.diskMb))
            "tight" -> getString(R.string.check_disk_tight, sizeText(p.diskMb))
            else -> getString(R.string.check_disk_full,
                sizeText(p.diskMb), sizeText(diskNeededMb(todo.size.coerceAtLeast(1))))
        }
        Topic.ADMIN -> when (c.code) {
            "root" -> getString(R.string.check_admin_root)
            "sudo" -> getString(R.string.check_admin_sudo, p.user)
            else -> getString(R.string.check_admin_no, p.user)
        }
        Topic.SERVICE -> if (c.code == "ok") "" else getString(R.string.check_service_none)
        Topic.LOCATION -> when (c.code) {
            "ie" -> getString(R.string.check_location_ie)
            "unknown" -> getString(R.string.check_location_unknown)
            else -> getString(R.string.check_location_elsewhere, countryName(this, p.country))
        }
    }

    // ── Laufen ──────────────────────────────────────

    internal fun renderProgress(p: InstallProgress, lost: Boolean = false) {
        // Identity, not equality: a new progress object (a new run or a new follow) discards all
        // rows, while the same object has its rows updated in place by step id. This keeps the
        // byte-counter callback and each poll cheap.
        val fresh = progress !== p
        progress = p
        if (fresh) { rows.clear(); binding.steps.removeAllViews() }

        binding.checkSection.visibility = View.GONE
        binding.stepSection.visibility = View.VISIBLE

        p.steps.forEach { s ->
            val row = rows.getOrPut(s.id) {
                ItemRowBinding.inflate(layoutInflater, binding.steps, false)
                    .also { binding.steps.addView(it.root) }
            }
            mark(row, when (s.state) {
                InstallProgress.State.PENDING -> Mark.PENDING
                InstallProgress.State.RUNNING -> Mark.RUNNING
                InstallProgress.State.OK -> Mark.OK
                InstallProgress.State.WARN -> Mark.WARN
                InstallProgress.State.FAILED -> Mark.BAD
                InstallProgress.State.SKIPPED -> Mark.SKIPPED
            })
            row.rowTitle.text = stepTitle(s)
            // Wartende Schritte treten hinter die laufenden zurück.
            row.rowTitle.alpha = if (s.state == InstallProgress.State.PENDING) 0.6f else 1f
            detail(row, stepText(s))
        }

        binding.busy.visibility = View.INVISIBLE
        binding.bar.visibility =
            if (p.finished && !p.succeeded) View.INVISIBLE else View.VISIBLE
        // Scales the fraction by 1000 (0.25 gives 250) and animates only while the run is
        // unfinished.
        binding.bar.setProgressCompat((p.fraction() * 1000).toInt(), !p.finished)

        setStatus(when {
            p.finished -> ""
            lost -> getString(R.string.install_reconnecting)
            else -> getString(R.string.install_working)
        })
        binding.keepNote.visibility = if (p.finished) View.GONE else View.VISIBLE

        binding.logToggle.visibility =
            if (p.log.isEmpty()) View.GONE else View.VISIBLE
        // Redrawn on every render, so an open log follows new lines.
        renderLog()
        if (p.finished) renderResult(p) else {
            // Bildschirm bleibt an, solange der Lauf geht.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            binding.resultCard.visibility = View.GONE
            binding.action.visibility = View.GONE
            binding.secondary.visibility = View.GONE
        }
    }

    private fun stepTitle(s: InstallProgress.Step) = when {
        // A bot id wins over the step id; unknown ids show as the raw id.
        s.botId != null -> getString(R.string.step_bot, packageTitle(this, s.botId!!))
        s.id == "upload" -> getString(R.string.step_upload)
        s.id == "unpack" -> getString(R.string.step_unpack)
        s.id == "wheels" -> getString(R.string.step_wheels)
        else -> s.id
    }

    /** Unterzeile eines Bot-Schritts. */
    private fun setupStep(s: InstallProgress.Step) = when {
        // Sub-step 9 has its own summary text instead of a numbered label.
        s.sub == 9 -> getString(R.string.setup_summary)
        s.sub >= 1 -> getString(
            R.string.setup_step, s.sub, s.total.coerceAtLeast(s.sub),
            resources.getStringArray(R.array.setup_steps).getOrNull(s.sub - 1) ?: "",
        ).trimEnd('：', ':', ' ')
        else -> ""
    }

    private fun stepText(s: InstallProgress.Step) = when (s.state) {
        InstallProgress.State.RUNNING -> when {
            s.botId != null -> setupStep(s)
            s.id == "upload" && s.total > 0 ->
                getString(R.string.step_percent, (s.done * 100L / s.total).toInt().coerceIn(0, 100))
            s.id == "wheels" && s.total > 0 ->
                getString(R.string.step_count, s.done, s.total)
            else -> ""
        }
        // An installed or foreign reason explains the skip; without one, only a skipped wheels
        // step gets a text.
        InstallProgress.State.SKIPPED -> when (s.reason) {
            "installed" -> getString(R.string.step_skipped_installed)
            "foreign" -> getString(R.string.step_skipped_foreign)
            else -> when (s.id) {
                "wheels" -> getString(R.string.step_wheels_later)
                else -> ""
            }
        }
        InstallProgress.State.WARN -> when (s.id) {
            "wheels" -> getString(R.string.step_wheels_later)
            else -> ""
        }
        InstallProgress.State.FAILED ->
            if (s.botId != null) setupStep(s) else ""
        else -> ""
    }

    private fun renderResult(p: InstallProgress) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val lines = mutableListOf<String>()
        val note: String
        if (p.succeeded) {
            // Code 3: fertig, aber mit Problemen.
            val warn = p.exitCode == 3
            binding.resultTitle.setText(
                if (warn) R.string.done_warn_title else R.string.done_title)
            binding.resultText.setText(
                if (warn) R.string.done_warn_text else R.string.done_text)
            // Problems are listed only for the warning exit code; notices follow after a blank
            // line in either case.
            if (warn) p.problems.forEach { lines.add("• $it") }
            p.notices.takeIf { it.isNotEmpty() }?.let {
                if (lines.isNotEmpty()) lines.add("")
                lines.add(getString(R.string.done_notice))
                it.forEach { n -> lines.add("• $n") }
            }
            // With warnings the normal done text moves into the note below the list.
            note = if (warn) getString(R.string.done_text) else ""
            binding.action.text = getString(R.string.done_button)
            binding.action.setOnClickListener { finish() }
        } else {
            // Only the first failed step decides the message.
            val failed = p.steps.firstOrNull { it.state == InstallProgress.State.FAILED }
            val botName = failed?.botId?.let { packageTitle(this, it) }
            val reason = failed?.reason.orEmpty()

            binding.resultTitle.setText(R.string.fail_title)
            // Cases are tried in order. An unpack step failing with reason "checksum" gives
            // fail_checksum, and any other unpack reason gives fail_tar. A bot step with a reason
            // gives fail_bot or fail_bot_plain, depending on whether a failure text exists.
            // Everything else, including no failed step at all, counts as the job having died.
            binding.resultText.text = when {
                failed?.id == "unpack" && reason == "checksum" -> getString(R.string.fail_checksum)
                failed?.id == "unpack" && reason.isNotEmpty() -> getString(R.string.fail_tar)
                botName != null && reason.isNotEmpty() && p.failure.isNotEmpty() ->
                    getString(R.string.fail_bot, botName)
                botName != null && reason.isNotEmpty() -> getString(R.string.fail_bot_plain, botName)
                else -> getString(R.string.fail_died)
            }
            // The failure text and problem list are shown only for bot failures.
            if (botName != null && p.failure.isNotEmpty()) {
                lines.add(p.failure)
                p.problems.forEach { lines.add("• $it") }
            }
            note = getString(R.string.fail_retry_note)
            binding.action.text = getString(R.string.retry)
            // Unlike the error screen, this retries the install directly through retry().
            binding.action.setOnClickListener { retry() }
        }
        binding.resultList.text = lines.joinToString("\n")
        binding.resultList.visibility = if (lines.isEmpty()) View.GONE else View.VISIBLE
        binding.resultNote.text = note
        binding.resultNote.visibility = if (note.isEmpty()) View.GONE else View.VISIBLE
        binding.resultCard.visibility = View.VISIBLE
        binding.action.visibility = View.VISIBLE
        binding.action.isEnabled = true
        binding.secondary.visibility = View.GONE
    }

    /**
     * Zeigt die letzten [LOG_LINES] Zeilen des Protokolls, wenn aufgeklappt.
     */
    private fun renderLog() {
        val p = progress
        // The toggle label is updated even before any progress exists.
        binding.logToggle.text = getString(if (logOpen) R.string.log_hide else R.string.log_show)
        if (!logOpen || p == null) { binding.log.visibility = View.GONE; return }

        // Only the last LOG_LINES lines are shown, keeping the text view bounded however long the
        // run is.
        binding.log.text = p.log.takeLast(LOG_LINES).joinToString("\n")
        binding.log.visibility = View.VISIBLE
    }

    /** Zustand einer Zeile. */
    private enum class Mark { OK, INFO, WARN, BAD, PENDING, RUNNING, SKIPPED }

    companion object {
        /**
         * Key shared by intent() and onCreate.
         */
        private const val EXTRA_ID = "server"
        /**
         * Pause between successful polls in follow().
         */
        private const val POLL_MS = 1500L
        /**
         * Longer pause after a failed poll before reconnecting.
         */
        private const val RECONNECT_MS = 4000L
        private const val LOG_LINES = 150

        fun intent(ctx: Context, serverId: String) =
            Intent(ctx, InstallActivity::class.java).putExtra(EXTRA_ID, serverId)
    }
}
