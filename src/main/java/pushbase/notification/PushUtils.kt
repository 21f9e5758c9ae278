/*
 * Helpers for the push pipeline: they parse raw push Bundles into NotificationPayload objects,
 * then pass them to the push repository, the campaign store or ImageCache to store or clear data.
 * They also post and cancel system notifications, cancel scheduled alarms and build the intents
 * and JSON action payloads that notifications use. Notification tags are derived either from the
 * payload's features or from a cleaned campaign id, and posting and cancelling both key on that
 * tag. Most entry points catch every Throwable and log it, so their callers see no exceptions.
 */
package pushbase.notification

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import pushbase.activities.PushClickDialogTracker
import pushbase.activities.PushTracker
import pushbase.internal.PushReceiver
import app.core.mapper.ContextUtils
import coreutils.DeviceInfo
import app.core.mapper.JsonBuilder
import global.ThreadUtils
import cache.ImageCache
import listeners.TokenListener
import sdk.logging.Logger
import org.json.JSONArray
import org.json.JSONObject
import parser.PayloadParser
import payload.NotificationPayload
import model.PushServiceType as PushService
import pushmodel.TokenEvent
import model.SdkInstance
import storage.CampaignStore
import java.net.URL
import kotlin.math.max

private const val TAG = "PushBase_9.1.1_Utils"

fun addNotificationToInboxIfRequired(
    context: Context,
    sdkInstance: SdkInstance,
    pushPayload: Bundle
) {
    try {
        // Parses the Bundle and delegates to the payload overload. A parse failure is logged here
        // and never reaches the caller.
        addNotificationToInboxIfRequired(
            context,
            sdkInstance,
            PayloadParser(sdkInstance).parse(pushPayload)
        )
    } catch (t: Throwable) {
        sdkInstance.logger.log(1, t) { "$TAG addNotificationToInboxIfRequired() : " }
    }
}

fun addNotificationToInboxIfRequired(
    context: Context,
    sdkInstance: SdkInstance,
    payload: NotificationPayload
) {
    try {
        // When skipInbox is set, the method returns before the repository is even created.
        if (payload.features.skipInbox) {
            sdkInstance.logger.log {
                "$TAG addNotificationToInboxIfRequired() : Will not add notification to inbox. Skip enabled."
            }
            return
        }
        PushRepositoryProvider.getRepository(context, sdkInstance).addToInbox(payload)
    } catch (t: Throwable) {
        sdkInstance.logger.log(1, t) { "$TAG addNotificationToInboxIfRequired() : " }
    }
}

fun cancelAlarm(
    context: Context,
    sdkInstance: SdkInstance,
    bundle: Bundle,
    notificationID: Int
) {
    sdkInstance.logger.log { "$TAG cancelAlarm(): " }

    // The intent is rebuilt with the same receiver class and action. AlarmManager.cancel compares
    // action, data, component and categories, not extras, so the alarm is only cancelled if
    // notificationID produces a PendingIntent equal to the scheduled one.
    val intent = Intent(context, PushReceiver::class.java)
    intent.putExtras(bundle)
    intent.action = "MOE_ACTION_SHOW_NOTIFICATION"
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    sdkInstance.logger.log { "$TAG cancelAlarm(): ${intent.extras}" }
    alarmManager.cancel(
        ContextUtils.getPendingIntentBroadcast(context, notificationID, intent)
    )
}

fun clearData(context: Context, sdkInstance: SdkInstance) {
    try {
        sdkInstance.logger.log { "$TAG clearData() : " }
        // Both clears share one try, so if the campaign store throws, the repository is not
        // cleared.
        CampaignStore.clearData(context, sdkInstance)
        PushRepositoryProvider.getRepository(context, sdkInstance).clearData()
    } catch (t: Throwable) {
        sdkInstance.logger.log(1, t) { "$TAG clearData() : " }
    }
}

/**
 * Each key is put separately, so a value that JSONObject rejects is logged and skipped without
 * losing the rest. A null value leaves its key out, and an empty Bundle gives "{}".
 */
fun convertBundleToJsonString(newBundle: Bundle): String {
    val keys = newBundle.keySet()
    val json = JSONObject()
    for (key in keys) {
        try {
            json.put(key, newBundle.get(key))
        } catch (t: Throwable) {
            Logger.print(1, t) { "$TAG convertBundleToJsonString() : " }
        }
    }
    return json.toString()
}

fun storePayload(context: Context, sdkInstance: SdkInstance, payload: Bundle) {
    // Unlike its neighbours this has no try, so repository failures propagate to the caller.
    PushRepositoryProvider.getRepository(context, sdkInstance).storePayload(payload)
}

fun deleteCachedImages(
    context: Context,
    sdkInstance: SdkInstance,
    payload: Bundle,
    notificationClicked: Boolean
) {
    try {
        sdkInstance.logger.log {
            "$TAG deleteCachedImages(): " +
                    "Will try to delete cached images for the campaign. isNotificationClicked=$notificationClicked payload=$payload"
        }

        val notificationPayload = PayloadParser(sdkInstance).parse(payload)
        if (notificationPayload.campaignId.isBlank()) {
            // Nothing can be looked up without a campaign id.
            sdkInstance.logger.log {
                "$TAG deleteCachedImages(): Cannot proceed further campaignId is empty."
            }
            return
        }

        // Images are kept only when a persistent notification is clicked. A dismissal, or a click
        // on a non-persistent notification, falls through to deletion.
        if (isPersistentNotification(notificationPayload, sdkInstance) && notificationClicked) {
            sdkInstance.logger.log {
                "$TAG deleteCachedImages(): Deletion not required for persistent push notification clicked."
            }
            return
        }

        val imageCache = ImageCache(context, sdkInstance)
        // Checking first means a campaign with nothing cached does no delete work.
        if (imageCache.hasImages(notificationPayload.campaignId)) {
            imageCache.deleteImages(notificationPayload.campaignId)
        }
    } catch (e: Throwable) {
        sdkInstance.logger.log(1, e) { "$TAG deleteCachedImages() : " }
    }
}

/*
* Deletes the Image Cache for the campaign.
* Will do nothing if there is no cached data present for the campaign.
* */
fun deleteCachedImagesAsync(
    context: Context,
    sdkInstance: SdkInstance,
    payload: Bundle,
    notificationClicked: Boolean = false
) {
    try {
        // The try covers only submitting the task. Errors during the deletion itself are caught
        // inside deleteCachedImages on the handler's thread.
        sdkInstance.taskHandler.execute {
            deleteCachedImages(context, sdkInstance, payload, notificationClicked)
        }
    } catch (t: Throwable) {
        sdkInstance.logger.log(1, t) { "$TAG deleteCachedImagesAsync() : " }
    }
}

internal fun postNotification(
    context: Context,
    notification: Notification,
    tag: String
) {
    Logger.print { "$TAG postNotification(): Posting Notification With Tag: $tag" }
    val mNotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The id is fixed, so the tag alone tells notifications apart, and posting again with an
    // existing tag replaces that notification.
    mNotificationManager.notify(tag, 17987, notification)
}

internal fun cancelNotification(context: Context, notificationId: Int, notificationTag: String) {
    val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The system matches on both tag and id, so a notification is removed only when both equal the
    // values it was posted with.
    notificationManager.cancel(notificationTag, notificationId)
}

internal fun dpToPx(context: Context, dp: Int): Int {
    // The dp value is scaled by screen density and then truncated. For example, 48 dp at density
    // 2.0 gives 96, and 1 dp at density 1.5 gives 1.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        context.resources.displayMetrics
    ).toInt()
}

/**
 * The has check makes a missing key or a null json yield null instead of throwing. getString turns
 * a non-string value into its string form.
 */
internal fun getGKeyFromJson(json: JSONObject?): String? =
    if (json?.has("gKey") == true) {
        json.getString("gKey")
    } else {
        null
    }

internal fun getNotificationIdFromJson(json: JSONObject?): String? =
    if (json?.has("nId") == true) {
        json.getString("nId")
    } else {
        null
    }

/**
 * Returns an empty array when moe_action is absent, is not valid JSON or has no actions array, so
 * callers never get null.
 */
internal fun getActionsFromBundle(bundle: Bundle): JSONArray {
    try {
        val moeActionString =
            bundle.getString("moe_action", null)
                ?: return JSONArray()

        return JSONObject(moeActionString).getJSONArray("actions")
    } catch (t: Throwable) {
        Logger.print(1, t) { "$TAG getActionsFromBundle() : " }
    }
    return JSONArray()
}

internal fun cancelRemindLaterAlarm(
    context: Context,
    sdkInstance: SdkInstance,
    bundle: Bundle
) {
    sdkInstance.logger.log { "$TAG cancelRemindLaterAlarm(): " }
    // Bundle.getInt gives 0 when the key is absent, so a missing id still attempts a cancel with
    // id 0.
    cancelAlarm(
        context,
        sdkInstance,
        bundle,
        bundle.getInt("remind_later_alarm_id")
    )
}

internal fun cancelSnoozeAlarm(context: Context, sdkInstance: SdkInstance, bundle: Bundle) {
    sdkInstance.logger.log { "$TAG cancelSnoozeAlarm(): " }
    cancelAlarm(
        context,
        sdkInstance,
        bundle,
        bundle.getInt("snooze_alarm_id")
    )
}

internal fun scaleLandscapeBitmap(context: Context, bitmap: Bitmap?): Bitmap? {
    if (bitmap == null) return null
    var newBitmap = bitmap
    // Only landscape bitmaps are scaled, to the screen width with the aspect ratio kept. Portrait
    // and square bitmaps are returned unchanged.
    if (newBitmap.width > newBitmap.height) {
        val displayMetrics = context.resources.displayMetrics
        // The multiplication comes before the integer division so precision is kept. For example,
        // a 1000x500 bitmap on a 1080-pixel-wide screen gives 500*1080/1000 = 540, so it becomes
        // 1080x540.
        val height = newBitmap.height * displayMetrics.widthPixels / newBitmap.width
        try {
            newBitmap = Bitmap.createScaledBitmap(
                newBitmap,
                displayMetrics.widthPixels,
                height,
                true
            )
        } catch (t: Throwable) {
            // If scaling fails, the unscaled bitmap is returned.
            Logger.print(1, t) { "$TAG scaleLandscapeBitmap() : " }
        }
    }
    return newBitmap
}

/**
 * False when the flag is absent.
 */
internal fun isReNotify(extras: Bundle): Boolean =
    extras.getBoolean("moe_re_notify", false)

internal fun isReNotifyPayload(payload: NotificationPayload): Boolean =
    payload.bundle.getBoolean("moe_re_notify", false)

internal fun getNotificationTag(notificationPayload: NotificationPayload): String {
    // A non-blank tag from the payload features wins. Otherwise the tag comes from the campaign
    // id.
    return if (!notificationPayload.features.tag.isNullOrBlank()) {
        notificationPayload.features.tag
    } else {
        getNotificationTagFromCampaignId(notificationPayload.campaignId)
    }
}

internal fun getNotificationTagFromCampaignId(campaignId: String): String =
    campaignId.replace("[^A-Za-z0-9]".toRegex(), "").also {
        Logger.print { "$TAG getNotificationTagFromCampaignId() : Campaign Id: $campaignId, Notification Tag : $it" }
    }

internal fun createPushTrackerIntent(context: Context, payloadBundle: Bundle): Intent {
    val intent = Intent(context, PushTracker::class.java)
    // Using the current time as the action keeps intents made in different milliseconds from
    // comparing equal, so their PendingIntents are not treated as the same one.
    intent.action = "" + System.currentTimeMillis()
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    intent.putExtras(payloadBundle)
    return intent
}

internal fun createDismissActionPayload(notificationTag: String): JSONObject {
    val dismissActionPayload = JSONObject()
    val actions = JSONArray()
    // The result has the shape {"actions":[{"name":"dismiss","value":<tag>}]}.
    actions.put(
        JsonBuilder()
            .putString("name", "dismiss")
            .putString("value", notificationTag)
            .build()
    )
    dismissActionPayload.put("actions", actions)
    return dismissActionPayload
}

internal fun createClickDialogIntent(context: Context, payloadBundle: Bundle): Intent {
    val intent = Intent(context, PushClickDialogTracker::class.java)
    // With NEW_TASK, CLEAR_TASK removes any existing task before the dialog activity starts.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    intent.putExtras(payloadBundle)
    return intent
}

internal fun isValidAnimatedImageFormat(imageUrl: String?): Boolean {
    return try {
        if (imageUrl.isNullOrBlank()) return false
        // toURI rejects malformed syntax by throwing, which the catch turns into false.
        URL(imageUrl).toURI()
        val path = URL(imageUrl).path
        path.lowercase().endsWith(".gif") || path.lowercase().endsWith(".webp")
    } catch (t: Throwable) {
        Logger.print(1, t) { "$TAG isValidAnimatedImageFormat() : " }
        false
    }
}

internal fun isOemBlackListedForGif(sdkInstance: SdkInstance): Boolean {

    val blackListedOems =
        sdkInstance.remoteConfig.gifConfig.blackListedOems
    val deviceManufacturer = DeviceInfo.manufacturer().uppercase()
    val deviceVersion = ContextUtils.deviceSdkVersion()

    sdkInstance.logger.log {
        "$TAG isOEMBlackListedForGif() : deviceManufacturer=$deviceManufacturer, " +
                "deviceVersion=$deviceVersion, blackListedOEMS: $blackListedOems"
    }

    // The lookup uses the upper-cased manufacturer, so only upper-case keys can match. A value of
    // -1 blacklists every version, a value v blacklists SDK levels below v, and a missing entry
    // means not blacklisted. For example, with {"X":30}, SDK 29 gives true and SDK 30 gives false.
    val showGifReqVersion = blackListedOems[deviceManufacturer]
    return ((showGifReqVersion == -1) || (showGifReqVersion != null && deviceVersion < showGifReqVersion))
}

fun isNotificationChannelAvailable(context: Context, channelId: String?): Boolean {
    // Notification channels only exist from Android O onward, so older devices are always treated
    // as having the channel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
    val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val notificationChannel = notificationManager.getNotificationChannel(channelId)

    return notificationChannel != null
}

internal fun getMaxDelayFromInstances(sdkInstances: Map<String, SdkInstance>): Long {
    // For each instance, the maximum takes its intentDelay when the delay config is enabled, or 20
    // when it is not. An empty map gives 0. For example, one disabled instance and one enabled at
    // 5 give 20.
    var delay = 0L
    sdkInstances.values.forEach { sdkInstance ->
        delay = max(
            a = delay,
            b = if (sdkInstance.initConfig.push.delayConfig.isEnabled) sdkInstance.initConfig.push
                .intentDelay else 20L
        )
    }
    return delay
}

// Hands the token to every listener on the main thread.
fun notifyTokenAvailable(token: String, pushService: PushService, listeners: Set<TokenListener>) {
    // The whole loop is posted, so the caller returns at once. The inner try lets a throwing
    // listener be logged without stopping the listeners after it.
    ThreadUtils.mainHandler.post {
        try {
            listeners.forEach { tokenListener ->
                try {
                    tokenListener.onTokenAvailable(
                        TokenEvent(
                            token, pushService
                        )
                    )
                } catch (t: Throwable) {
                    Logger.print(1, t) { "$TAG notifyTokenAvailable() : " }
                }
            }
        } catch (t: Throwable) {
            Logger.print(1, t) { "$TAG notifyTokenAvailable() : " }
        }
    }
}

// Appends every non-null extra to the uri as a query parameter
internal fun addPayloadToUri(uriBuilder: Uri.Builder, extras: Bundle) {
    try {
        // Values are written with toString. If an exception occurs mid-loop, the parameters
        // already appended stay on the builder.
        if (extras.isEmpty) return
        for (key in extras.keySet()) {
            val value = extras.get(key)
            value?.let {
                uriBuilder.appendQueryParameter(key, value.toString()) // value can be boolean/int/string type
            }
        }
    } catch (t: Throwable) {
        Logger.print(1, t) { "$TAG addPayloadToUri() : " }
    }
}

internal fun getNotificationTagFromBundle(bundle: Bundle): String {
    // A missing moeFeatures is parsed as "{}". Malformed moeFeatures JSON throws, and nothing here
    // catches it.
    val moeFeatures = JSONObject(bundle.getString("moeFeatures", "{}"))
    // The nId in moeFeatures takes precedence over gcm_campaign_id. With neither present, the
    // campaign id is "", and the tag is empty.
    val campaignId = if (moeFeatures.has("nId")) {
        moeFeatures.getString("nId")
    } else {
        bundle.getString("gcm_campaign_id", "")
    }
    return getNotificationTagFromCampaignId(campaignId)
}

/**
 * Checks if a push notification is a persistent push notification.
 *
 * @param notificationPayload the payload of the notification to check.
 * @return `true` if the notification is determined to be persistent based on the SDK configuration
 * and the Android version; `false` otherwise.
 */
internal fun isPersistentNotification(
    notificationPayload: NotificationPayload,
    sdkInstance: SdkInstance,
): Boolean {
    // With legacy persistence disabled, persistence is forced off on SDK 30 and below. On SDK 31
    // and above, or when the flag is off, the payload's own isPersistent value decides.
    return if (sdkInstance.remoteConfig.pushConfig.isLegacyPersistenceDisabled && ContextUtils.deviceSdkVersion() <= 30) {
        false
    } else {
        notificationPayload.features.isPersistent
    }
}
