package utils

import android.view.View

/**
 * Ids for views the SDK adds at run time.
 */
object ViewIdGenerator {
    fun nextId(): Int = View.generateViewId()
}
