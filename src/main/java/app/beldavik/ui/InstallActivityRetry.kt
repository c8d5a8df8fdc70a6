package app.beldavik.ui

import androidx.lifecycle.lifecycleScope
import app.beldavik.core.InstallProgress
import app.beldavik.core.InstallState
import kotlinx.coroutines.launch

fun InstallActivity.retry() {
    setScreen(false)
    lifecycleScope.launch {
        val st = ssh(store, server.id) { installer.status(it) }
        todo = installer.installable(st)
        // A job is already running on the server, so follow it instead of restarting.
        if (st.install.kind == InstallState.Kind.RUNNING) { follow(InstallProgress()); return@launch }
        if (todo.isEmpty()) check() else install()
    }
}
