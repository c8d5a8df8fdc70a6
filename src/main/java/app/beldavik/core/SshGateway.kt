/*
 * Wraps one JSch session to a host, opened by connect with a pinned host key, and runs commands,
 * uploads, bot scripts and local port forwards over it. exec and put each open their own exec
 * channel on the shared session and poll it every 40 ms until it closes or a deadline passes. The
 * bot methods run bundled scripts or short shell commands through exec. forward caches one local
 * port per remote port until close disconnects the session. probeHostKey reuses connect with no
 * pin to learn the server's key before one is stored.
 */
package app.beldavik.core

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream

/** The one SSH connection to a host that does everything. */
class SshGateway private constructor(val spec: HostSpec, private val session: Session) : Closeable {

    /** Local forwarded port per remote port, opened once and reused. */
    private val forwards = HashMap<Int, Int>()

    val isAlive: Boolean get() = session.isConnected

    // -- commands --

    /** Runs a command, with collected output. */
    fun exec(command: String, stdin: ByteArray? = null, timeoutMs: Long = 60_000): ExecResult {
        // Each call opens its own channel on the shared session, so several commands can use one
        // connection; the finally block disconnects only this channel.
        val ch = session.openChannel("exec") as ChannelExec
        try {
            ch.setCommand(command)
            val err = ByteArrayOutputStream()
            ch.setErrStream(err)
            // The setter feeds the given bytes to the remote stdin, while the getter on the next
            // line returns the remote stdout, read before connect.
            ch.inputStream = if (stdin != null) ByteArrayInputStream(stdin) else null
            val stdout = ch.inputStream
            ch.connect(15_000)

            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            val deadline = System.currentTimeMillis() + timeoutMs
            // Drains whatever is buffered and stops only once the channel is closed and nothing is
            // left. The deadline is checked only while the channel is still open, so a command
            // running past timeoutMs raises IOException.
            while (true) {
                while (stdout.available() > 0) {
                    val n = stdout.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                }
                if (ch.isClosed) {
                    if (stdout.available() <= 0) break
                    continue
                }
                if (System.currentTimeMillis() > deadline) throw IOException("timeout waiting for the server")
                Thread.sleep(40)
            }
            // Stdout and stderr are decoded as UTF-8 separately, next to the channel's exit
            // status.
            return ExecResult(ch.exitStatus, out.toString(Charsets.UTF_8.name()), err.toString(Charsets.UTF_8.name()))
        } finally {
            ch.disconnect()
        }
    }

    // -- reliable uploads --

    /** Writes one file on the server, through an `exec` channel. */
    fun put(relPath: String, data: InputStream, onProgress: (Long) -> Unit = {}, timeoutMs: Long = 600_000) {
        // REL_PATH admits only segments of letters, digits, dot, underscore and dash joined by
        // slashes, so no quote, space or leading slash reaches the shell; the '..' test also
        // rejects names like a..b.
        require(REL_PATH.matches(relPath) && ".." !in relPath) { "bad path $relPath" }
        val ch = session.openChannel("exec") as ChannelExec
        try {
            // Example: relPath bots/a/run.sh creates $HOME/bots/a, writes $HOME/bots/a/run.sh.part
            // from stdin and then renames it, so an interrupted upload never replaces the existing
            // file.
            val cmd =
                "P=\"\$HOME/$relPath\"; mkdir -p \"\$(dirname \"\$P\")\" && " +
                    "cat > \"\$P.part\" && mv -f \"\$P.part\" \"\$P\""
            ch.setCommand(cmd)
            val err = ByteArrayOutputStream()
            ch.setErrStream(err)
            val stdin = ch.outputStream
            ch.connect(15_000)

            val buf = ByteArray(32_768)
            var sent = 0L
            // Closing the stream ends the remote stdin, which lets cat finish; onProgress gets the
            // running byte total after each chunk.
            stdin.use { s ->
                while (true) {
                    val n = data.read(buf)
                    if (n < 0) break
                    s.write(buf, 0, n)
                    sent += n
                    onProgress(sent)
                }
                s.flush()
            }
            val deadline = System.currentTimeMillis() + timeoutMs
            // The exit status is only final once the channel has closed.
            while (!ch.isClosed) {
                if (System.currentTimeMillis() > deadline) throw IOException("timeout waiting for the server")
                Thread.sleep(40)
            }
            if (ch.exitStatus != 0) throw IOException("could not write $relPath: ${err.toString(Charsets.UTF_8.name()).trim()}")
        } finally {
            ch.disconnect()
        }
    }

    // -- the bots --

    /** Installs a public key on the server through install_key.sh. */
    fun installKey(publicLine: String) {
        val r = exec(script("install_key.sh"), (publicLine.trim() + "\n").toByteArray(Charsets.UTF_8))
        // Both a successful result and the KEY_OK marker in stdout are required.
        if (!r.ok || "KEY_OK" !in r.out) throw IOException("could not install the key: ${r.text}")
    }

    /** Removes the key from the server through remove_key.sh. */
    fun removeKey(publicLine: String) {
        // The result is ignored, so a failed removal does not raise.
        exec(script("remove_key.sh"), (publicLine.trim() + "\n").toByteArray(Charsets.UTF_8), 20_000)
    }

    /** The bots reported by discover.sh on the server. */
    fun discoverBots(): List<BotInfo> {
        val out = exec(script("discover.sh"), timeoutMs = 30_000).out
        // Example: the line BOT\tx\ty\t8080\t1\t0\t1 yields port 8080 with flags true, false,
        // true. Blank lines, lines with fewer than seven fields, other tags and ports outside
        // 1..65535 are dropped.
        return out.lineSequence().mapNotNull { line ->
            val p = line.split('\t')
            val port = p.getOrNull(3)?.toIntOrNull()
            if (p.size < 7 || p[0] != "BOT" || port == null || port !in 1..65535) return@mapNotNull null
            BotInfo(p[1], p[2], port, p[4] == "1", p[5] == "1", p[6] == "1")
        }.toList()
    }

    /** Reads the bot's panel token, or null if it is missing or malformed. */
    fun readToken(botDir: String): String? {
        // The path is shell-quoted and stderr is discarded; anything other than 8 to 200
        // characters of [A-Za-z0-9_-] yields null.
        val r = exec("cat ${shq("$botDir/.panel_token")} 2>/dev/null", timeoutMs = 15_000)
        val t = r.out.trim()
        return if (r.ok && TOKEN.matches(t)) t else null
    }

    /** start/stop/restart/status through the bot's deploy/service.sh. */
    fun service(botDir: String, action: String): ExecResult {
        require(action in SERVICE_ACTIONS) { "unknown action $action" }
        // stderr is merged into out; the action is already restricted to SERVICE_ACTIONS.
        return exec("cd ${shq(botDir)} && bash deploy/service.sh $action 2>&1", timeoutMs = 120_000)
    }

    // -- forwarding the panel port --

    /** A local port that forwards to the bot panel. Reused. */
    @Synchronized
    @Throws(IOException::class)
    fun forward(remotePort: Int): Int {
        // Synchronization keeps concurrent callers from binding two local ports for one remote
        // port.
        forwards[remotePort]?.let { return it }
        // Try the same number first, then a shifted port, then let the OS choose.
        val candidates = listOf(remotePort, remotePort + 10_000, 0)
        var last: Exception? = null
        for (local in candidates) {
            // Example: remote 8080 tries 8080, then 18080, then 0, while remote 60000 skips 70000.
            // Port 0 lets the system pick, and the port actually bound is cached and returned.
            if (local !in 0..65535) continue
            try {
                val bound = session.setPortForwardingL("127.0.0.1", local, "127.0.0.1", remotePort)
                forwards[remotePort] = bound
                return bound
            } catch (e: JSchException) {
                last = e
            }
        }
        // Only the last failure is chained as the cause.
        throw IOException("could not open a local port", last)
    }

    override fun close() {
        // Errors while disconnecting are swallowed, so close never throws.
        runCatching { session.disconnect() }
    }

    companion object {
        private val TOKEN = Regex("[A-Za-z0-9_-]{8,200}")
        private val SERVICE_ACTIONS = setOf("start", "stop", "restart", "status")
        private val REL_PATH = Regex("[A-Za-z0-9._-]+(/[A-Za-z0-9._-]+)*")

        /**
         * StrictHostKeyChecking yes makes the session reject any host key the Pinned repository
         * does not accept. The other entries limit the key exchange, host key, client key, cipher
         * and MAC algorithms the session may negotiate.
         */
        private val CONFIG = mapOf(
            "StrictHostKeyChecking" to "yes",
            "kex" to "ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521," +
                "diffie-hellman-group16-sha512,diffie-hellman-group14-sha256",
            "server_host_key" to "ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521," +
                "rsa-sha2-512,rsa-sha2-256",
            "PubkeyAcceptedAlgorithms" to "ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521," +
                "rsa-sha2-512,rsa-sha2-256",
            "cipher.c2s" to "aes256-gcm@openssh.com,aes128-gcm@openssh.com,aes256-ctr,aes192-ctr,aes128-ctr",
            "cipher.s2c" to "aes256-gcm@openssh.com,aes128-gcm@openssh.com,aes256-ctr,aes192-ctr,aes128-ctr",
            "mac.c2s" to "hmac-sha2-256-etm@openssh.com,hmac-sha2-512-etm@openssh.com,hmac-sha2-256,hmac-sha2-512",
            "mac.s2c" to "hmac-sha2-256-etm@openssh.com,hmac-sha2-512-etm@openssh.com,hmac-sha2-256,hmac-sha2-512",
        )

        /**
         * Asks the server which host key it presents, without credentials.
         * Returns the key carried by [HostKeyUnknown].
         */
        fun probeHostKey(spec: HostSpec, timeoutMs: Int = 15_000): ByteArray {
            try {
                // With no pin and no credentials, the call is expected to fail with
                // HostKeyUnknown. If it succeeds, the session is closed and the method throws.
                connect(spec, pinnedKey = null, privateKeyPem = null, password = null, timeoutMs = timeoutMs).close()
            } catch (e: HostKeyUnknown) {
                return e.key
            }
            throw IOException("the server did not present a key")
        }

        fun connect(
            spec: HostSpec,
            pinnedKey: ByteArray?,
            password: String? = null,
            privateKeyPem: ByteArray? = null,
            timeoutMs: Int = 15_000,
        ): SshGateway {
            val jsch = JSch()
            val pinned = Pinned(pinnedKey)
            // Pinned is kept in a local so its seen key can be read after a failed connect.
            jsch.hostKeyRepository = pinned
            // A copy of the PEM bytes is handed to JSch.
            if (privateKeyPem != null) jsch.addIdentity("beldavik", privateKeyPem.copyOf(), null, null)

            val session = jsch.getSession(spec.user, spec.host, spec.port)
            for ((k, v) in CONFIG) session.setConfig(k, v)
            // With a key, only publickey authentication is tried; otherwise password and
            // keyboard-interactive are used.
            session.setConfig(
                "PreferredAuthentications",
                if (privateKeyPem != null) "publickey" else "password,keyboard-interactive",
            )
            if (password != null) {
                session.setPassword(password.toByteArray(Charsets.UTF_8))
                session.userInfo = PasswordPrompts(password)
            }
            // Sends a keepalive every 15 s and drops the session after 3 unanswered ones, which
            // takes about 45 s.
            session.serverAliveInterval = 15_000
            session.serverAliveCountMax = 3

            try {
                session.connect(timeoutMs)
            } catch (e: JSchException) {
                runCatching { session.disconnect() }
                val seen = pinned.seen
                // Order matters: host key outcomes are checked before the authentication message.
                // A seen key equal to the pin falls through to the Auth-prefix test or to
                // rethrowing the original exception.
                when {
                    // Rejected without a pin: carry the key to trust.
                    seen != null && pinnedKey == null -> throw HostKeyUnknown(seen)
                    // A different key than the pinned one.
                    seen != null && pinnedKey != null && !pinnedKey.contentEquals(seen) ->
                        throw HostKeyChanged(seen)
                    e.message.orEmpty().startsWith("Auth") -> throw AuthFailed()
                    else -> throw e
                }
            }
            return SshGateway(spec, session)
        }

        /**
         * Loads a bundled classpath script under /beldavik/ and returns its whole text, which exec
         * runs as the command; a missing resource raises IOException.
         */
        internal fun script(name: String): String =
            SshGateway::class.java.getResourceAsStream("/beldavik/$name")?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: throw IOException("missing $name")

        /** Single-quotes a string for the POSIX shell. */
        fun shq(s: String): String = "'" + s.replace("'", "'\\''") + "'"
    }
}
