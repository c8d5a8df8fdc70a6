package app.beldavik.core

import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64

/** "SHA256:AbCd…" fingerprint of a raw host key, like `ssh-keygen -lf`. */
fun fingerprint(key: ByteArray): String {
    val hash = MessageDigest.getInstance("SHA-256").digest(key)
    // A 32-byte digest gives 43 characters once padding is dropped.
    val b64 = Base64.getEncoder().withoutPadding().encodeToString(hash)
    return "SHA256:$b64"
}

/** Generates this client's SSH identity: an ECDSA P-256 key. */
fun generateClientKey(comment: String): ClientKey {
    val kp = KeyPair.genKeyPair(JSch(), KeyPair.ECDSA, 256)
    try {
        val priv = ByteArrayOutputStream().also { kp.writePrivateKey(it) }.toByteArray()
        val pub = ByteArrayOutputStream().also { kp.writePublicKey(it, comment) }.toByteArray()
        // The trim removes the trailing newline from the public-key line.
        return ClientKey(priv, pub.toString(Charsets.UTF_8).trim())
    } finally {
        // Releases the key pair even if writing a key fails.
        kp.dispose()
    }
}
