package inapp.handler

/** A handler of one kind of in-app work, found by its type in [HandlerRegistry]. */
internal interface InAppHandler {
    val type: Int
}
