package app.beldavik.core

import java.security.NoSuchAlgorithmException

/**
 * The server presented a host key that is not trusted yet. Carries the raw
 * key so its fingerprint can be shown.
 */
class HostKeyUnknown(val key: ByteArray) : Exception("unknown host key") {
    @get:Throws(NoSuchAlgorithmException::class)
    val fingerprint: String get() = fingerprint(key)
}
