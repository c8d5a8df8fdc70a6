package app.beldavik.core

/** What the server check found out about a server — the probe.sh answer. */
data class Probe(
    val osId: String,
    val osVer: String,
    val osName: String,
    val arch: String,
    val memMb: Int,
    val diskMb: Int,
    val user: String,
    val admin: String,
    val systemd: Boolean,
    val country: String,
)
