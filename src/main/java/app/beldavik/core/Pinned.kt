/*
 * Implements the SSH library's host-key repository with no stored keys. Every check compares the
 * offered key byte for byte and answers NOT_INCLUDED when nothing is pinned, OK on a match and
 * CHANGED otherwise. Because seen is written before the verdict, a probe with no pin can still
 * read the server's key afterwards.
 */
package app.beldavik.core

import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.UserInfo

/**
 * Trusts exactly one host key, the pinned one (none when [pinned] is null), and keeps the key the
 * server presented in [seen].
 */
class Pinned(private val pinned: ByteArray?) : HostKeyRepository {
    @Volatile
    var seen: ByteArray? = null
        private set

    override fun check(host: String?, key: ByteArray): Int {
        // A copy, so later changes to the caller's array cannot alter seen.
        seen = key.copyOf()
        return when {
            pinned == null -> HostKeyRepository.NOT_INCLUDED
            pinned.contentEquals(key) -> HostKeyRepository.OK
            else -> HostKeyRepository.CHANGED
        }
    }

    override fun add(hostkey: HostKey?, ui: UserInfo?) {}

    override fun remove(host: String?, type: String?) {}

    override fun remove(host: String?, type: String?, key: ByteArray?) {}

    override fun getKnownHostsRepositoryID(): String = "pinned"

    override fun getHostKey(): Array<HostKey> = emptyArray()

    override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()
}
