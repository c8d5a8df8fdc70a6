package app.beldavik.data

/** A server the app has a key on: where it is, its pinned host key and the app's public key line. */
data class SavedServer(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val user: String,
    val hostKeyBase64: String,
    val publicKeyLine: String,
)
