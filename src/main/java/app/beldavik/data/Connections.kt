package app.beldavik.data

import app.beldavik.core.HostSpec
import app.beldavik.core.SshGateway
import java.io.IOException
import java.util.Base64

/** One live SSH connection per saved server, opened with its pinned host key and private key. */
object Connections {
    private val live = HashMap<String, SshGateway>()

    @Synchronized
    fun get(store: ServerStore, id: String): SshGateway {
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

    @Synchronized
    fun drop(id: String) {
        live.remove(id)?.close()
    }

    @Synchronized
    fun isAlive(id: String): Boolean = live[id]?.isAlive == true
}
