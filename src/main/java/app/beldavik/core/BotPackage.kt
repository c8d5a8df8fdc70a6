package app.beldavik.core

/** A bot package listed in the server manifest. */
data class BotPackage(
    val id: String,
    val folder: String,
    val service: String,
    val port: Int,
    val file: String,
    val sha256: String,
    val bytes: Long,
    val version: String,
)
