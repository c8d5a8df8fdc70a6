/*
 * Test support shared by the UI tests. It starts and stops a local SSH server through the bash
 * scripts in stubs/server, working in target/stub-server. Its helpers register that server in the
 * app's store with a freshly installed client key, install the bundled bots through the app's
 * Installer, and pump the main looper until a condition holds. Port and password come from
 * environment variables, with defaults.
 */
package app.beldavik

import android.os.Looper
import app.beldavik.core.HostSpec
import app.beldavik.core.InstallState
import app.beldavik.core.Installer
import app.beldavik.core.SshGateway
import app.beldavik.core.generateClientKey
import app.beldavik.data.AssetPackages
import app.beldavik.data.Connections
import app.beldavik.data.SavedServer
import app.beldavik.data.ServerStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Base64

/** Drives the server stand-in of stubs/server for the tests, and what they share. */
object StubServer {
    val port = (System.getenv("BELDAVIK_STUB_PORT") ?: "42022").toInt()
    val password = System.getenv("BELDAVIK_STUB_PASSWORD") ?: "stand-in-password"
    val spec = HostSpec("127.0.0.1", port, "root")
    private val dir = File("target/stub-server").absoluteFile
    val home get() = File(dir, "home")
    /**
     * Empty when there is no authorized_keys file yet, so tests can check membership without a
     * missing-file error.
     */
    val authorizedKeys get() = File(home, ".ssh/authorized_keys").takeIf { it.exists() }?.readText().orEmpty()

    init {
        // The stand-in goes when the tests do.
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
    }

    /** A new server: nothing installed, a new host key. */
    fun fresh() {
        // The old server is stopped before its directory is removed, and then start.sh builds the
        // new one there.
        stop()
        dir.deleteRecursively()
        script("start.sh")
    }

    fun stop() = script("stop.sh")

    private fun script(name: String) {
        // Errors are merged into the output, which is read to the end before waitFor, so the
        // script cannot block on a full pipe. The text goes into the failure message.
        val p = ProcessBuilder("bash", "stubs/server/$name", dir.path).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
        check(p.waitFor() == 0) { "$name failed: $out" }
    }

    /** The host key's fingerprint as ssh-keygen tells it. */
    fun fingerprint(): String {
        val p = ProcessBuilder("ssh-keygen", "-lf", File(dir, "ssh_host_ecdsa_key.pub").path).start()
        // ssh-keygen -l prints bits, fingerprint, comment and type separated by spaces, so field 1
        // is the fingerprint.
        return p.inputStream.readBytes().toString(Charsets.UTF_8).split(' ')[1]
    }

    /** Saves the stand-in as a server the app has its key on, as adding it would. */
    fun saved(): SavedServer {
        // Trust on first sight: the probed host key is pinned, a password login installs the new
        // public key, and the saved record then connects with that key alone.
        val hostKey = SshGateway.probeHostKey(spec)
        val key = generateClientKey("beldavik-test")
        SshGateway.connect(spec, hostKey, password).use { it.installKey(key.publicLine) }
        val id = "t" + System.nanoTime()
        val server = SavedServer(id, "Stand-in", spec.host, port, spec.user, Base64.getEncoder().encodeToString(hostKey), key.publicLine)
        ServerStore(RuntimeEnvironment.getApplication()).save(server, key.privatePem)
        return server
    }

    /** Installs every package of the app on the stand-in through the app's Installer. */
    fun installBots(server: SavedServer) {
        val store = ServerStore(RuntimeEnvironment.getApplication())
        val installer = Installer(AssetPackages(RuntimeEnvironment.getApplication()))
        val gw = Connections.get(store, server.id)
        check(installer.start(gw, installer.packages))
        val deadline = System.currentTimeMillis() + 120_000
        // Polls every 300 ms until the state leaves RUNNING and fails after two minutes. Whether
        // the install succeeded is not checked here.
        while (installer.poll(gw, 1 shl 30).state.kind == InstallState.Kind.RUNNING) {
            check(System.currentTimeMillis() < deadline) { "install still running" }
            Thread.sleep(300)
        }
    }

    /** Runs the main looper, its clock going on as the real one does, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Moving the looper clock 50 ms per 50 ms real sleep runs delayed posts at about the
            // time they would run on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }
}
