/*
 * Turns a push Bundle into a posted notification and carries out what a tap on it asks.
 * showNotificationFromBundle parses the payload, stores first shows and adds them to the inbox,
 * then builds and posts the notification, with a group summary when the payload names a group key.
 * Both tap entry points go through trackClick, which picks the default SDK instance and tracks
 * NOTIFICATION_CLICKED_MOE; with no default instance they do nothing. onRemindLater rewrites the
 * payload as a re-notify payload and sets an alarm whose broadcast PushReceiver turns back into a
 * showNotificationFromBundle call.
 */
package pushbase.internal

import analytics.AnalyticsTracker
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.core.SdkInstanceRegistry
import app.core.mapper.ContextUtils
import model.SdkInstance
import parser.PayloadParser
import properties.EventProperties
import pushbase.notification.NotificationBuilder
import pushbase.notification.PushRepositoryProvider
import pushbase.notification.addNotificationToInboxIfRequired
import pushbase.notification.cancelNotification
import pushbase.notification.createPushTrackerIntent
import pushbase.notification.deleteCachedImagesAsync
import pushbase.notification.getActionsFromBundle
import pushbase.notification.getNotificationTag
import pushbase.notification.isPersistentNotification
import pushbase.notification.isReNotifyPayload
import pushbase.notification.postNotification
import pushbase.notification.storePayload
import utils.TimeUtils
import utils.getUniqueNumber

/** Shows the SDK's pushes and does what a click on them asks. */
object PushHelper {
    private const val TAG = "PushBase_PushHelper"

    /** The instance a push belongs to: the default one, as pushes name no instance. */
    fun getSdkInstanceForPayload(payload: Bundle): SdkInstance? =
        SdkInstanceRegistry.getInstances().values.firstOrNull { it.instanceMeta.isDefaultInstance }

    /** Posts the push's notification; a first show is also kept to show again and put in the inbox. */
    fun showNotificationFromBundle(context: Context, payload: Bundle) {
        // Without a default instance the push is dropped with no log, since the logger belongs to
        // the instance.
        val sdkInstance = getSdkInstanceForPayload(payload) ?: return
        try {
            val notificationPayload = PayloadParser(sdkInstance).parse(payload)
            // Storing and the inbox entry happen only when isReNotifyPayload is false; payloads
            // rescheduled by onRemindLater carry moe_re_notify = true.
            if (!isReNotifyPayload(notificationPayload)) {
                storePayload(context, sdkInstance, payload)
                addNotificationToInboxIfRequired(context, sdkInstance, notificationPayload)
            }
            val notificationBuilder = NotificationBuilder(context, sdkInstance, notificationPayload)
            val builder = notificationBuilder.buildNotification()
            // Big text is applied only when applyBigPictureStyle returns false, so a notification
            // gets at most one of the two expanded styles.
            if (!notificationBuilder.applyBigPictureStyle(builder)) notificationBuilder.applyBigTextStyle(builder)
            // The click and dismiss intents are built from the whole payload, so the tap handlers
            // get every extra of the push back.
            notificationBuilder.setClickAndDismissIntents(builder, createPushTrackerIntent(context, payload))
            notificationBuilder.addAutoDismiss(builder)
            // setGroup must run before builder.build() below; the summary is posted first, with
            // the group key as its tag.
            notificationPayload.addOnFeatures.groupKey?.let {
                builder.setGroup(it)
                postNotification(context, notificationBuilder.buildGroupSummary(), it)
            }
            postNotification(context, builder.build(), getNotificationTag(notificationPayload))
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$TAG showNotificationFromBundle() : " }
        }
    }

    /**
     * Returns the payload last stored by storePayload for this campaign id, or null when none is
     * kept.
     */
    fun getCampaignPayload(context: Context, sdkInstance: SdkInstance, campaignId: String): Bundle? =
        PushRepositoryProvider.getRepository(context, sdkInstance).getCampaignPayload(campaignId)

    /**
     * A click on the notification or a button: tracked; a "dismiss" action removes the notification
     * it names, any other opens the app with the push's extras.
     */
    fun onNotificationClicked(context: Context, payload: Bundle) {
        // Tracking comes before the action is read, so a dismiss button is counted as a click too.
        val sdkInstance = trackClick(context, payload) ?: return
        // Only the first action of the array is read; with no actions this is null and the tap
        // opens the app.
        val action = getActionsFromBundle(payload).optJSONObject(0)
        if (action?.optString("name") == "dismiss") {
            // The dismiss action's value is the tag of the notification to cancel.
            cancelNotification(context, 17987, action.getString("value"))
            return
        }
        // The launch intent carries the push's extras into the app; FLAG_ACTIVITY_NEW_TASK is
        // needed because the start comes from the application context. With no launch intent the
        // app is not opened, but the steps below still run.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            context.startActivity(it.putExtras(payload).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        val notificationPayload = PayloadParser(sdkInstance).parse(payload)
        // Persistent notifications stay in the tray after a tap; others are cancelled by their
        // tag.
        if (!isPersistentNotification(notificationPayload, sdkInstance)) {
            cancelNotification(context, 17987, getNotificationTag(notificationPayload))
        }
        deleteCachedImagesAsync(context, sdkInstance, payload, true)
    }

    /** "remindLater": the notification goes and comes back after the action's "value" minutes (60 by default). */
    fun onRemindLater(context: Context, payload: Bundle) {
        // Same tracking as a click; the rescheduling below runs only when a default instance
        // exists.
        val sdkInstance = trackClick(context, payload) ?: return
        // Minutes come from the first action's value; 60 when there is no action or the value is
        // missing or not a number. E.g. 15 sets the alarm 15 × 60,000 = 900,000 ms from now.
        val minutes = getActionsFromBundle(payload).optJSONObject(0)?.optLong("value", 60) ?: 60
        cancelNotification(context, 17987, getNotificationTag(PayloadParser(sdkInstance).parse(payload)))
        val alarmId = getUniqueNumber()
        // The action keys are removed so the payload shown again carries no leftover action from
        // this tap.
        payload.remove("moe_action")
        payload.remove("moe_action_id")
        // The alarm id is also the PendingIntent request code, so reminders with different ids do
        // not replace each other's PendingIntent.
        payload.putInt("remind_later_alarm_id", alarmId)
        payload.putBoolean("moe_re_notify", true)
        // PushReceiver's MOE_ACTION_SHOW_NOTIFICATION branch passes this payload to
        // showNotificationFromBundle.
        val intent = Intent(context, PushReceiver::class.java).putExtras(payload).setAction("MOE_ACTION_SHOW_NOTIFICATION")
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(
            AlarmManager.RTC_WAKEUP,
            TimeUtils.currentMillis() + minutes * 60_000,
            ContextUtils.getPendingIntentBroadcast(context, alarmId, intent)
        )
    }

    /**
     * Tracks the campaign id, empty when absent, and the action id only when present; returns null
     * without tracking when there is no default instance.
     */
    private fun trackClick(context: Context, payload: Bundle): SdkInstance? {
        val sdkInstance = getSdkInstanceForPayload(payload) ?: return null
        val properties = EventProperties().addAttribute("gcm_campaign_id", payload.getString("gcm_campaign_id", ""))
        payload.getString("moe_action_id")?.let { properties.addAttribute("moe_action_id", it) }
        AnalyticsTracker.trackEvent(context, "NOTIFICATION_CLICKED_MOE", properties, sdkInstance.instanceMeta.instanceId)
        return sdkInstance
    }
}
