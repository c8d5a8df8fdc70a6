package app.beldavik.core

/** Authentication with the server failed. */
class AuthFailed : Exception("authentication failed")
