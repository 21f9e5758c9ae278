package inapp.exceptions

/** A failure while building an in-app. */
open class InAppException(message: String) : Exception(message)

/** An image of the in-app could not be fetched. */
class ImageFailureException(message: String) : InAppException(message)

/** A video of the in-app could not be fetched. */
class VideoFailureException(message: String) : InAppException(message)

/** The in-app's view could not be built. */
class CouldNotCreateViewException(message: String) : InAppException(message)

/** The in-app's view is invalid. */
class InAppViewException(message: String) : InAppException(message)
