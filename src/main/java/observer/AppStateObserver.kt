/*
 * Observer that is told, with a context, when the app goes to the background.
 */
package observer

import android.content.Context

interface AppStateObserver {
    fun onAppBackground(context: Context)
}
