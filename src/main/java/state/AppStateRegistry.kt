package state

import android.content.Context
import listener.ModuleInitializer
import java.util.concurrent.CopyOnWriteArraySet

/** Process-wide listeners told each time the app comes to the foreground or goes to the background. */
object AppStateRegistry {
    private val listeners = CopyOnWriteArraySet<ModuleInitializer>()

    fun registerListener(listener: ModuleInitializer) {
        listeners.add(listener)
    }

    fun onAppStateChanged(context: Context) {
        listeners.forEach { it.initialize(context) }
    }
}
