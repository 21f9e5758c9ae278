/*
 * Gathers stateless helpers that read app, device and thread facts from Android APIs. Lookups that
 * can fail return an empty string or false instead of throwing.
 */
package app.core.mapper

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import global.ThreadUtils
import android.os.Looper
import app.prefs.KeyValueStore
import java.util.UUID
import storage.PreferenceStore
import android.app.NotificationManager
import android.content.res.Configuration
import android.webkit.CookieManager
import org.json.JSONArray
import org.json.JSONObject
import sdk.logging.Logger

object ContextUtils {
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun runOnMainThread(block: () -> Unit) {
        ThreadUtils.mainHandler.post(block)
    }

    fun generateUuid(): String = UUID.randomUUID().toString()

    fun getAppVersion(context: Context): String = try {
        // A null versionName or any lookup failure gives an empty string.
        context.packageManager.getPackageInfoCompat(context.packageName, 0).versionName ?: ""
    } catch (_: Throwable) {
        ""
    }

    fun getPendingIntentBroadcast(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun deviceSdkVersion(): Int = Build.VERSION.SDK_INT
    fun isTvPlatform(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * The query string is dropped first and case is ignored, e.g. "a/b.GIF?x=1" counts as a GIF.
     */
    fun isGif(url: String): Boolean = url.substringBefore('?').endsWith(".gif", ignoreCase = true)

    fun getApplicationContext(context: Context): Context = context.applicationContext

    /** The app's package name. */
    fun getAppId(context: Context): String = context.packageName

    fun hasNotificationPermission(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() ?: false

    fun isWebViewAvailable(context: Context): Boolean = try {
        // Any throw from CookieManager.getInstance() is taken to mean WebView is unavailable.
        CookieManager.getInstance()
        true
    } catch (_: Throwable) {
        false
    }

    fun getAppInfo(context: Context): JSONObject =
        JSONObject().put("package", context.packageName).put("app_version", getAppVersion(context))

    fun logJsonArray(tag: String, array: JSONArray) = Logger.print { "$tag $array" }
}

/** The SDK's process-wide preferences. */
fun getPreferences(context: Context): KeyValueStore = PreferenceStore.getSharedPreferences(context)
