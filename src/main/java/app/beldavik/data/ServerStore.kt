/*
 * Persists saved servers as files under the app's files directory. list and get parse the JSON
 * records, save writes the key and then the record, delete removes both, and privateKey reads the
 * key file when connecting. A record that fails to parse is skipped by list, and get returns null
 * for it instead of throwing.
 */
package app.beldavik.data

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * The saved servers, in app-private storage: one JSON record per server in servers/,
 * and each private key in its own file in keys/.
 */
class ServerStore(context: Context) {
    private val records = File(context.filesDir, "servers")
    private val keys = File(context.filesDir, "keys")

    /**
     * listFiles returns null while the directory does not exist yet, which gives an empty list.
     * Names are sorted ignoring case.
     */
    fun list(): List<SavedServer> =
        (records.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { runCatching { read(it) }.getOrNull() }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })

    fun get(id: String): SavedServer? = record(id).takeIf { it.isFile }?.let { runCatching { read(it) }.getOrNull() }

    /** Writes the key first, so a record never stands without its key. */
    fun save(server: SavedServer, privatePem: ByteArray) {
        // Both directories are made on every save, because the first save finds neither of them.
        keys.mkdirs()
        records.mkdirs()
        key(server.id).writeBytes(privatePem)
        val json = JSONObject()
            .put("id", server.id).put("name", server.name).put("host", server.host)
            .put("port", server.port).put("user", server.user)
            .put("hostKey", server.hostKeyBase64).put("publicKey", server.publicKeyLine)
        record(server.id).writeText(json.toString())
    }

    /** The private key of a saved server, as PEM bytes. */
    fun privateKey(id: String): ByteArray = key(id).takeIf { it.isFile }?.readBytes() ?: throw KeyLost()

    /**
     * File.delete ignores a missing file, so deleting an unknown id does nothing.
     */
    fun delete(id: String) {
        record(id).delete()
        key(id).delete()
    }

    private fun record(id: String) = File(records, "$id.json")

    private fun key(id: String) = File(keys, "$id.pem")

    private fun read(f: File): SavedServer {
        val j = JSONObject(f.readText())
        return SavedServer(
            id = j.getString("id"), name = j.getString("name"), host = j.getString("host"),
            port = j.getInt("port"), user = j.getString("user"),
            hostKeyBase64 = j.getString("hostKey"), publicKeyLine = j.getString("publicKey"),
        )
    }
}
