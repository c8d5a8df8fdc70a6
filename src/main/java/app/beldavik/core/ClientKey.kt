package app.beldavik.core

/**
 * Client key: the private key as PEM bytes and the matching public key line.
 */
class ClientKey(val privatePem: ByteArray, val publicLine: String)
