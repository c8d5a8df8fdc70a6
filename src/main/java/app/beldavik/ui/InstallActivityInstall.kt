package app.beldavik.ui

import androidx.lifecycle.lifecycleScope
import app.beldavik.core.BotPackage
import app.beldavik.core.InstallProgress
import kotlinx.coroutines.launch

fun InstallActivity.install() {
    setScreen(true)
    // Upload starts marked running because the callback only repaints while its step is still
    // running.
    val progress = InstallProgress().running("upload")
    val bots: List<BotPackage> = todo
    lifecycleScope.launch {
        // start() reports whether it began a new job; if not, follow with a fresh progress.
        val installed = ssh(store, server.id) { gw ->
            installer.start(gw, bots) { sent, total ->
                runOnUiThread {
                    // Keep the upload byte counter live. Once this screen moves on
                    // (or the step has completed) the callback is stale or late, so
                    // it must not repaint over the new screen.
                    if (this@install.progress == progress &&
                        progress.step("upload").state == InstallProgress.State.RUNNING) {
                        progress.uploading(sent, total)
                        renderProgress(progress)
                    }
                }
            }
        }
        // If no new job began, this progress tracks nothing, so a fresh one follows the server's
        // job.
        val shown = if (installed) progress else InstallProgress()
        follow(shown)
    }
}
