package app.beldavik.ui

import androidx.lifecycle.lifecycleScope
import app.beldavik.core.InstallProgress
import app.beldavik.core.InstallState
import kotlinx.coroutines.launch

fun InstallActivity.check() {
    setScreen(false)
    lifecycleScope.launch {
        // Status is read first: while a job is running, the probe is skipped and that job is
        // followed instead.
        val st = ssh(store, server.id) { installer.status(it) }
        if (st.install.kind == InstallState.Kind.RUNNING) {  // follow a job already in flight
            follow(InstallProgress()); return@launch
        }
        renderChecks(ssh(store, server.id) { installer.probe(it) }, st)
    }
}
