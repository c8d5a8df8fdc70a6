package app.beldavik.core

import java.io.IOException

/**
 * Gets the bots onto the server. [packages] come from the source's manifest;
 * each package file is pushed to .beldavik/pkg/<file> unless the server already
 * holds the same sha256, and the install itself is launched and run on the
 * server. Re-running [start] skips parts that already delivered the same bytes.
 */
class Installer(private val source: PackageSource) {

    val packages: List<BotPackage> = parseManifest(source.manifest())

    /** How the server holds the bots: bot id → state + current install run. */
    fun status(ssh: SshGateway): ServerStatus {
        val bots = packages.joinToString(" ") { "${it.id}:${it.folder}" }
        val r = ssh.exec("PB_BOTS='$bots'\n" + SshGateway.script("status.sh"), timeoutMs = 30_000)
        val states = mutableMapOf<String, String>()
        var install: InstallState? = null
        for (line in r.out.lineSequence()) {
            val p = line.split(' ')
            when (p[0]) {
                "BOTSTATE" -> if (p.size >= 3) states[p[1]] = p[2]
                "INSTALL" -> install = installState(p.drop(1))
            }
        }
        if (install == null || states.size != packages.size) {
            throw IOException("no answer to the status check: ${r.text.take(200)}")
        }
        return ServerStatus(states, install)
    }

    /** What an "install" press would actually have to bring over. */
    fun installable(st: ServerStatus): List<BotPackage> =
        packages.filter { st.state(it.id) == "absent" || st.state(it.id) == "partial" }

    /** What the server is, in one round trip. */
    fun probe(ssh: SshGateway): Probe {
        val r = ssh.exec(SshGateway.script("probe.sh"), timeoutMs = 45_000)
        val kv = r.out.lineSequence().mapNotNull { line ->
            val i = line.indexOf('=')
            if (i <= 0) null else line.substring(0, i) to line.substring(i + 1).trim()
        }.toMap()
        val arch = kv["arch"]
        if (arch.isNullOrEmpty()) throw IOException("no answer to the server check: ${r.text.take(200)}")
        return Probe(
            osId = kv["os_id"] ?: "",
            osVer = kv["os_ver"] ?: "",
            osName = kv["os_name"].orEmpty().ifEmpty { "Linux" },
            arch = arch,
            memMb = kv["mem_mb"]?.toIntOrNull() ?: 0,
            diskMb = kv["disk_mb"]?.toIntOrNull() ?: 0,
            user = kv["user"] ?: "",
            admin = kv["admin"] ?: "",
            systemd = kv["systemd"] == "1",
            country = kv["country"].orEmpty().uppercase(),
        )
    }

    /**
     * Start (or resume) the install of [bots]. Returns false when a run is
     * already underway — the caller should just poll then.
     */
    fun start(ssh: SshGateway, bots: List<BotPackage>, onProgress: (Long, Long) -> Unit = { _, _ -> }): Boolean {
        require(bots.isNotEmpty() && packages.containsAll(bots)) { "not a package of this app" }

        // A run that is still going on the server is left alone.
        if (poll(ssh, 1073741823).state.kind == InstallState.Kind.RUNNING) return false

        val total = bots.sumOf { it.bytes }
        var done = 0L
        for (b in bots) {
            // The server's answer is compared with the package hash: equal parts are
            // never pushed twice, a differing part is pushed again.
            val have = ssh.exec("sha256sum \"\$HOME/.beldavik/pkg/${b.file}\" 2>/dev/null | cut -d' ' -f1", timeoutMs = 30_000).out.trim()
            if (have != b.sha256) {
                val offset = done
                source.open(b.file).use { input ->
                    ssh.put(".beldavik/pkg/${b.file}", input, { sent -> onProgress(offset + sent, total) })
                }
            }
            done += b.bytes
            onProgress(done, total)
        }

        // The plan the server runs is a file: one line per chosen bot.
        val plan = bots.joinToString("") { "${it.id} ${it.folder} ${it.file} ${it.sha256}\n" }
        ssh.put(".beldavik/install/plan", plan.byteInputStream(Charsets.UTF_8))
        ssh.put(".beldavik/install/run.sh", SshGateway.script("install_run.sh").byteInputStream(Charsets.UTF_8))

        val r = ssh.exec(SshGateway.script("install_launch.sh"), timeoutMs = 30_000)
        return when (r.out.trim()) {
            "STARTED" -> true
            "RUNNING" -> false
            else -> throw IOException("the install did not start: ${r.text.take(200)}")
        }
    }

    /** One progress round trip: current state plus every log line from [from]. */
    fun poll(ssh: SshGateway, from: Int): Poll {
        val r = ssh.exec("PB_FROM=$from\n" + SshGateway.script("install_poll.sh"), timeoutMs = 30_000)
        val text = r.out
        val nl = text.indexOf('\n')
        val first = if (nl < 0) text else text.substring(0, nl)
        if (!first.startsWith("STATE ")) {
            throw IOException("no answer to the progress check: ${r.text.take(200)}")
        }
        val state = installState(first.removePrefix("STATE ").trim().split(' '))
        // The last line may be half-written — it only counts once the run is
        // over and there is nothing left to append to it.
        val lines = (if (nl < 0) "" else text.substring(nl + 1)).split('\n').toMutableList()
        val partial = lines.removeAt(lines.size - 1)
        if (partial.isNotEmpty() && state.kind != InstallState.Kind.RUNNING) lines += partial
        return Poll(state, lines)
    }

    private fun installState(p: List<String>): InstallState = when (p.getOrNull(0)) {
        "running" -> InstallState(InstallState.Kind.RUNNING)
        "done" -> InstallState(InstallState.Kind.DONE, p.getOrNull(1)?.toIntOrNull() ?: 1)
        "dead" -> InstallState(InstallState.Kind.DEAD)
        else -> InstallState(InstallState.Kind.NONE)
    }
}
