package app.beldavik.core

/**
 * The server's host key no longer matches the pinned one. Carries the
 * presented key.
 */
class HostKeyChanged(val key: ByteArray) : Exception("host key changed")
