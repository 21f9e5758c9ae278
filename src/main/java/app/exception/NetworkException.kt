package app.exception

/** A backend call failed. */
class NetworkException(message: String) : Exception(message)
