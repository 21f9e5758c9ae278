package http

class InvalidImageUriException(message: String) : RuntimeException(message)
