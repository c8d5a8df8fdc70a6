package app.beldavik.core

/** Where a server is: user@host:port. */
data class HostSpec(val host: String, val port: Int, val user: String)
