package app.core.mapper

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.prefs.KeyValueStore
import java.util.UUID
import storage.PreferenceStore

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

    fun getPendingIntentBroadcast(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun deviceSdkVersion(): Int = Build.VERSION.SDK_INT
}

/** The SDK's process-wide preferences. */
fun getPreferences(context: Context): KeyValueStore = PreferenceStore.getSharedPreferences(context)
