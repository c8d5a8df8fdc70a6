package app.beldavik.core

/** What the server holds and what it is doing about it. */
data class ServerStatus(
    /** Per bot id, the state the server reported. */
    val bots: Map<String, String>,
    val install: InstallState,
) {
    fun state(id: String): String = bots[id] ?: "absent"
}
