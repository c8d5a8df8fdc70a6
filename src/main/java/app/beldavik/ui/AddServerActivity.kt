/*
 * Walks the user through adding an SSH server: it reads the form fields and fills in defaults,
 * then in one coroutine probes the host key, asks the user to accept its fingerprint, logs in with
 * the password to install a freshly generated client key, and logs in again with that key alone.
 * The server is saved with its private key only after this second login succeeds. Blocking network
 * and storage work runs on the IO dispatcher, views are touched on the main thread, and the
 * connect button stays disabled until the coroutine ends.
 */
package app.beldavik.ui

import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.beldavik.R
import app.beldavik.core.HostSpec
import app.beldavik.core.SshGateway
import app.beldavik.core.fingerprint
import app.beldavik.core.generateClientKey
import app.beldavik.data.SavedServer
import app.beldavik.data.ServerStore
import app.beldavik.databinding.ActivityAddServerBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Add a server from an SSH password: probe the host key and let the user
 * confirm it, log in with the password, generate a client key and install
 * it, check that the key logs in, then store the server with its private
 * key and clear the password field.
 */
class AddServerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAddServerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        binding = ActivityAddServerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.padForSystemBars()

        binding.connect.setOnClickListener { start() }
    }

    private fun start() {
        val host = binding.host.text?.toString().orEmpty().trim()
        // A blank, non-numeric or out-of-range port falls back to 22, so "70000" becomes 22.
        val port = binding.port.text?.toString().orEmpty().trim()
            .toIntOrNull()?.takeIf { it in 1..65535 } ?: 22
        val user = binding.user.text?.toString().orEmpty().trim().ifEmpty { "root" }
        val password = binding.password.text?.toString().orEmpty()
        val name = binding.name.text?.toString().orEmpty().trim().ifEmpty { host }

        // Both field errors are set before returning, so both show at once, and a field that is
        // now filled clears its old error.
        binding.hostLayout.error = if (host.isEmpty()) getString(R.string.err_host_required) else null
        binding.passwordLayout.error =
            if (password.isEmpty()) getString(R.string.err_password_required) else null
        if (host.isEmpty() || password.isEmpty()) return

        val hostSpec = HostSpec(host, port, user)
        busy(true)
        lifecycleScope.launch {
            // Becomes true only after the key has been installed, so the error handler can tell a
            // failed key login apart from failures in earlier steps.
            var verifying = false
            try {
                say(R.string.step_probe)
                val hostKey = withContext(Dispatchers.IO) { SshGateway.probeHostKey(hostSpec) }

                val fp = fingerprint(hostKey)
                // If the user declines, the log is cleared and the coroutine stops, and the
                // finally block still re-enables the button.
                if (!confirmServer(host, fp)) {
                    say(null)
                    return@launch
                }

                say(R.string.step_login)
                val clientKey = withContext(Dispatchers.IO) {
                    // The use block closes the password session even if installing the key throws,
                    // and the key is generated only after the password login succeeds.
                    SshGateway.connect(hostSpec, hostKey, password).use {
                        // This block runs on IO, so the log update has to switch to Main because
                        // it touches a view.
                        withContext(Dispatchers.Main) { say(R.string.step_key) }
                        val k = generateClientKey("beldavik-app-${randomId()}")
                        it.installKey(k.publicLine)
                        k
                    }
                }

                say(R.string.step_verify)
                verifying = true
                // This connection carries only the new private key, so it proves the installed key
                // works, and it is closed at once.
                withContext(Dispatchers.IO) {
                    SshGateway.connect(
                        hostSpec,
                        hostKey,
                        privateKeyPem = clientKey.privatePem
                    ).close()
                }

                val server = SavedServer(
                    id = randomId(),
                    name = name,
                    host = host,
                    port = port,
                    user = user,
                    hostKeyBase64 = Base64.getEncoder().encodeToString(hostKey),
                    publicKeyLine = clientKey.publicLine,
                )
                withContext(Dispatchers.IO) {
                    ServerStore(this@AddServerActivity).save(server, clientKey.privatePem)
                }
                binding.password.text?.clear()   // the password leaves the UI; the key lives on
                startActivity(ServerActivity.intent(this@AddServerActivity, server.id, justAdded = true))
                finish()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                binding.log.text = e.friendly(this@AddServerActivity, verifying)
            } finally {
                busy(false)
            }
        }
    }

    /**
     * Suspends until a button is pressed or the dialog is cancelled, and the isActive checks keep
     * the continuation from resuming twice.
     */
    private suspend fun confirmServer(host: String, fp: String): Boolean =
        suspendCancellableCoroutine { cont ->
            val dialog = MaterialAlertDialogBuilder(this)
                .setTitle(R.string.fp_title)
                .setMessage(getString(R.string.fp_message, host, fp))
                .setNegativeButton(R.string.cancel) { _, _ -> if (cont.isActive) cont.resume(false) }
                .setPositiveButton(R.string.go_on) { _, _ -> if (cont.isActive) cont.resume(true) }
                .setOnCancelListener { if (cont.isActive) cont.resume(false) }
                .show()
            // If the coroutine is cancelled while the dialog is open, the dialog is dismissed
            // instead of being left behind.
            cont.invokeOnCancellation { dialog.dismiss() }
        }

    private fun say(resId: Int?) {
        // Passing null clears the log.
        binding.log.text = resId?.let { getString(it) }.orEmpty()
    }

    private fun busy(on: Boolean) {
        binding.connect.isEnabled = !on
        binding.progress.visibility = if (on) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Turns six random bytes into twelve lowercase hex characters, and each call yields a new
     * value, so the key comment and the server id differ.
     */
    private fun randomId(): String {
        val bytes = ByteArray(6)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
