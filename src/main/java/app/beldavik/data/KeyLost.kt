package app.beldavik.data

/** The private key of a saved server is gone from the app's storage. */
class KeyLost : Exception("the private key of this server is gone")
