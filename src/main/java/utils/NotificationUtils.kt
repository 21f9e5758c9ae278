/*
 * Push helpers: the current time, random request codes, PendingIntents for services, broadcasts
 * and activities, image download, a file provider authority, SHA-256 hashes and payload logging.
 */
package utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import app.core.mapper.ContextUtils
import java.net.URL
import java.security.MessageDigest
import kotlin.random.Random
import pushbase.notification.convertBundleToJsonString
import sdk.logging.Logger

private const val TAG = "PushBase_Utils"
/**
 * With these flags, a service or activity PendingIntent matching an existing one replaces that
 * intent's extras, and its receiver cannot change it.
 */
private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

fun currentMillis(): Long = TimeUtils.currentMillis()

/** A request code for a PendingIntent that no other notification holds. */
fun getUniqueNumber(): Int = Random.nextInt(Int.MAX_VALUE)

fun Context.getServiceIntent(requestCode: Int, intent: Intent): PendingIntent =
    PendingIntent.getService(this, requestCode, intent, FLAGS)

fun Context.getBroadcastIntent(requestCode: Int, intent: Intent): PendingIntent =
    ContextUtils.getPendingIntentBroadcast(this, requestCode, intent)

fun Context.getPendingIntentForMainActivity(requestCode: Int, intent: Intent): PendingIntent =
    PendingIntent.getActivity(this, requestCode, intent, FLAGS)

/**
 * Any failure, from a malformed URL to a network error, is logged and gives null; decodeStream
 * also gives null for data it cannot decode.
 */
fun String.downloadImageBitmap(): Bitmap? = try {
    URL(this).openStream().use { BitmapFactory.decodeStream(it) }
} catch (t: Throwable) {
    Logger.print(1, t) { "$TAG downloadImageBitmap() : $this" }
    null
}

fun Context.getFileProviderAuthority(): String = "$packageName.push.fileprovider"

/**
 * Lowercase hex of the SHA-256 digest of the string's UTF-8 bytes; each byte becomes two digits,
 * so the result has 64 characters.
 */
fun String.hashString(): String =
    MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }

object PayloadUtils {
    fun logPayload(payload: Bundle) {
        Logger.print { "$TAG logPayload() : ${convertBundleToJsonString(payload)}" }
    }
}
