package dispatch

import app.core.DispatchHandler

/** Work a DispatchTask hands to its DispatchHandler. */
fun interface DispatchRequest {
    fun handle(handler: DispatchHandler)
}
