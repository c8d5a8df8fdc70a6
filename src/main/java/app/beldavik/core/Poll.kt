package app.beldavik.core

class Poll(
    val state: InstallState,
    /** Log lines from the requested offset on. */
    val lines: List<String>,
)
