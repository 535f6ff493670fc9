package app.maestro

/** A failure to show the user: an HTTP-like [status] and a message that says what to do. */
class ApiException(val status: Int, message: String) : RuntimeException(message)
