package app.core.mapper

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import java.util.UUID

object ContextUtils {
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun runOnMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun generateInstanceId(): String = UUID.randomUUID().toString()

    fun getAppVersion(context: Context): String = try {
        context.packageManager.getPackageInfoCompat(context.packageName, 0).versionName ?: ""
    } catch (_: Throwable) {
        ""
    }

    fun isTvPlatform(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

    fun isGif(url: String): Boolean = url.substringBefore('?').endsWith(".gif", ignoreCase = true)
}
