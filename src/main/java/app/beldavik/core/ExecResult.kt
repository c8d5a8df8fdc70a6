package app.beldavik.core

/** Outcome of one remote command. */
data class ExecResult(val exitCode: Int, val out: String, val err: String) {
    val ok get() = exitCode == 0
    val text get() = (out + err).trim()
}
