package inapp.display

import android.os.Handler
import android.os.Looper

/**
 * The timers of the in-apps on screen, run on the main thread.
 */
internal class InAppTimerManager {

    private val handler = Handler(Looper.getMainLooper())

    fun stopAll() {
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        private val instance = InAppTimerManager()

        fun getInstance() = instance
    }
}
