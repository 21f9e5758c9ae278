/*
 * Keeps one shared table from each handler's integer type to its handler; getHandler returns null
 * for unregistered types.
 */
package inapp.handler

import android.util.SparseArray

internal object HandlerRegistry {

    private val handlers = SparseArray<InAppHandler>()

    fun getHandler(handlerType: Int): InAppHandler? {
        return handlers[handlerType]
    }

    fun registerHandler(handler: InAppHandler) {
        handlers.append(handler.type, handler)
    }
}
