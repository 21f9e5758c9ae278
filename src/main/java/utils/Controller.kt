package utils

import java.util.concurrent.atomic.AtomicBoolean

/** A thread-safe flag. */
class Controller(initial: Boolean) {
    private val flag = AtomicBoolean(initial)
    fun get() = flag.get()
    fun set(value: Boolean) = flag.set(value)
}
