package app.beldavik.core

/**
 * One bot, as reported by the server.
 */
data class BotInfo(
    val dir: String,
    val service: String,
    val port: Int,
    val hasToken: Boolean,
    val running: Boolean,
    val installed: Boolean,
) {
    /** The bot's folder name: the last path segment of [dir]. */
    val folder: String get() = dir.trimEnd('/').substringAfterLast('/')
}
