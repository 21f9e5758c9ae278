package lifecycle

import android.content.Context
import observer.AppStateObserver
import java.util.concurrent.CopyOnWriteArraySet

/** The process-wide observers of the app going to the background. */
object AppStateManager {
    private val observers = CopyOnWriteArraySet<AppStateObserver>()

    fun registerObserver(observer: AppStateObserver) {
        observers.add(observer)
    }

    fun onAppBackground(context: Context) {
        observers.forEach { it.onAppBackground(context) }
    }
}
