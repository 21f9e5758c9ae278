package lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import observer.AppStateObserver
import state.AppStateRegistry

/** The app's process state, for modules: whether it is in the foreground, and observers of the background. */
object AppStateManager {
    fun isForeground() = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    fun registerObserver(observer: AppStateObserver) {
        AppStateRegistry.registerListener { context -> if (!isForeground()) observer.onAppBackground(context) }
    }
}
