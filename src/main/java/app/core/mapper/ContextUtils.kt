package app.core.mapper

import android.os.Handler
import android.os.Looper
import java.util.UUID

object ContextUtils {
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun runOnMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun generateInstanceId(): String = UUID.randomUUID().toString()
}
