/*
 * Keeps a process-wide cache of SSH gateways keyed by saved-server id. Because get is
 * synchronized, concurrent callers never open two connections at once, while drop and isAlive only
 * touch the concurrent map.
 */
package app.beldavik.data

import app.beldavik.core.HostSpec
import app.beldavik.core.SshGateway
import java.io.IOException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * One live SSH connection per saved server, opened with its pinned host key and private key.
 * Only opening one waits for another; drop and isAlive never wait for a connect.
 */
object Connections {
    private val live = ConcurrentHashMap<String, SshGateway>()

    @Synchronized
    fun get(store: ServerStore, id: String): SshGateway {
        // A cached gateway that has died is closed and replaced by a fresh connect.
        live[id]?.let { if (it.isAlive) return it else it.close() }
        val s = store.get(id) ?: throw IOException("no saved server $id")
        val gw = SshGateway.connect(
            HostSpec(s.host, s.port, s.user),
            Base64.getDecoder().decode(s.hostKeyBase64),
            privateKeyPem = store.privateKey(id),
        )
        live[id] = gw
        return gw
    }

    fun drop(id: String) {
        live.remove(id)?.close()
    }

    fun isAlive(id: String): Boolean = live[id]?.isAlive == true
}
