package pushbase.notification

import K.l_2
import V.b_2
import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import com.moengage.pushbase.internal.MoEPushReceiver
import com.moengage.pushbase.internal.MoEPushWorker
import model.TextContent
import org.json.JSONArray
import org.json.JSONObject
import payload.NotificationPayload
import sdk.SdkInstance
import utils.currentMillis
import utils.getBroadcastIntent
import utils.getPendingIntentForMainActivity
import utils.getServiceIntent
import utils.getUniqueNumber

internal class NotificationBuilder(
    val context: Context,
    val sdkInstance: SdkInstance,
    val notificationPayload: NotificationPayload,
) {
    private val tag = "PushBase_9.1.1_NotificationBuilder"
    /**
     * Built once per instance and shared by the standard, big-text and big-picture styles, so
     * every style shows the same converted text.
     */
    val textContent = createTextContent()

    fun buildNotification(): l_2.e_2 {
        // Must run before the builder is created: it may replace the payload's channel id with
        // "moe_default_channel", and the builder takes the id at construction.
        createDefaultChannel()
        val builder = l_2.e_2(context, notificationPayload.channelId)
        builder
            .u(textContent.title)
            .t(textContent.message)
        if (textContent.summary.isNotBlank()) {
            builder.S(textContent.summary)
        }
        addSmallIcon(builder)
        addLargeIcon(builder)
        val backgroundColor = sdkInstance.initConfig.push.meta.notificationColor
        // -1 means no colour is configured; any other value is used as a colour resource id.
        if (backgroundColor != -1) {
            builder.q(context.resources.getColor(backgroundColor))
        }
        addActionButtons(builder)
        return builder
    }

    fun applyBigPictureStyle(builder: l_2.e_2): Boolean =
        BigPictureNotificationBuilder(context, sdkInstance)
            .buildNotificationWithBigPicture(builder, notificationPayload, textContent)

    fun buildGroupSummary(): Notification {
        val builder =
            l_2
                .e_2(context, notificationPayload.channelId)
                .B(notificationPayload.addOnFeatures.groupKey)
                .D(true)
        addSmallIcon(builder)
        addLargeIcon(builder)
        return builder.d()
    }

    fun applyBigTextStyle2(builder: l_2.e_2) {
        sdkInstance.logger.log { "$tag applyBigTextStyle() : Applying Big Text Style for the notification" }
        val style =
            l_2
                .c_2()
                .x(textContent.title)
                .w(textContent.message)
        if (textContent.summary.isNotBlank()) {
            style.y(textContent.summary)
        }
        builder.R(style)
    }

    fun setClickAndDismissIntents(
        builder: l_2.e_2,
        actionIntent: Intent,
    ) {
        // The dismiss intent goes to MoEPushWorker with the full payload and the action
        // "ACTION_NOTIFICATION_CLEARED". OR-ing with 501 sets those bits in the request code, so
        // it stays nonzero.
        builder.y(
            context.getServiceIntent(
                getUniqueNumber() or 501,
                Intent(context, MoEPushWorker::class.java)
                    .putExtras(notificationPayload.payload)
                    .setAction("ACTION_NOTIFICATION_CLEARED"),
            ),
        )
        // A fresh request code keeps this PendingIntent from replacing one held by another
        // notification from the same app.
        builder.s(context.getPendingIntentForMainActivity(getUniqueNumber(), actionIntent))
    }

    fun addAutoDismiss(notificationBuilder: l_2.e_2) {
        // set auto dismiss if set
        if (notificationPayload.addOnFeatures.autoDismissTime != -1L) {
            sdkInstance.logger.log { "$tag addAutoDismissIfAny() : Dismiss time: ${notificationPayload.addOnFeatures.autoDismissTime}" }
            val dismissTime = notificationPayload.addOnFeatures.autoDismissTime * 1000
            // Before O the alarm fires at the absolute epoch time and broadcasts MoEPushReceiver
            // with the campaign id. From O onward the builder takes a relative timeout, so the
            // current time is subtracted; a time already past gives a negative timeout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val intent = context.getBroadcastIntent(getUniqueNumber(), createAutoDismissIntent())
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.set(AlarmManager.RTC_WAKEUP, dismissTime, intent)
            } else {
                notificationBuilder
                    .U(dismissTime - currentMillis())
            }
        }
    }

    /**
     * Rich or HTML payloads are parsed as HTML with flag 63. A blank or null summary becomes ""
     * instead of being parsed.
     */
    private fun createTextContent(): TextContent =
        if (notificationPayload.addOnFeatures.isRichPush || notificationPayload.addOnFeatures.hasHtmlContent) {
            // 63: compact HTML mode
            TextContent(
                b_2.a(notificationPayload.text.title, 63),
                b_2.a(notificationPayload.text.message, 63),
                if (!notificationPayload.text.summary.isNullOrBlank()) {
                    b_2.a(
                        notificationPayload.text.summary,
                        63,
                    )
                } else {
                    ""
                },
            )
        } else {
            TextContent(
                notificationPayload.text.title,
                notificationPayload.text.message,
                notificationPayload.text.summary,
            )
        }

    private fun addActionButtons(builder: l_2.e_2) {
        // No buttons means nothing to add and no log line.
        if (notificationPayload.actionButtons.isEmpty()) {
            return
        }
        // Any failure drops the rest of the buttons but still leaves the notification buildable;
        // buttons added before the failure stay.
        try {
            sdkInstance.logger.log { "$tag addActionButtonToNotification() : Adding action buttons" }
            for (index in notificationPayload.actionButtons.indices) {
                val actionButton = notificationPayload.actionButtons[index]
                // Buttons without JSON are skipped silently. "remindLater" opens the click dialog,
                // and every other name goes to the push tracker.
                actionButton.json?.let { json ->
                    val intent =
                        if ("remindLater" == json.getString("name")) {
                            PushUtils.createClickDialogIntent(context, notificationPayload.payload)
                        } else {
                            PushUtils.createPushTrackerIntent(context, notificationPayload.payload)
                        }
                    intent.putExtra("moe_action_id", actionButton.id)
                    // The single action is wrapped as {"actions":[action]}, so the receiver reads
                    // one format whether the click comes from a button or the body.
                    intent.putExtra("moe_action", wrapActionsJson(actionJson = json).toString())
                    builder.b(
                        l_2.a_2(
                            0,
                            actionButton.title,
                            context.getPendingIntentForMainActivity(getUniqueNumber(), intent),
                        ),
                    )
                }
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag addActionButtonToNotification() : " }
        }
    }

    /**
     * Returns a new object each time. The caller's JSON is only referenced inside the array, not
     * copied.
     */
    private fun wrapActionsJson(actionJson: JSONObject) =
        JSONObject().apply {
            val actionsArray = JSONArray()
            actionsArray.put(actionJson)
            put("actions", actionsArray)
        }

    private fun addSmallIcon(builder: l_2.e_2) {
        val smallIcon = sdkInstance.initConfig.push.meta.smallIcon
        // -1 means unset. With no small icon the platform may refuse to post the notification.
        if (smallIcon != -1) {
            builder.P(smallIcon)
        }
    }

    private fun createAutoDismissIntent(): Intent {
        val intent =
            Intent(context, MoEPushReceiver::class.java)
                .putExtra("gcm_campaign_id", notificationPayload.campaignId)
                .setAction("MOE_ACTION_NOTIFICATION_AUTO_DISMISS")
        return intent
    }

    private fun addLargeIcon(builder: l_2.e_2) {
        // When large icons are disabled, neither the URL nor the fallback resource is loaded.
        if (!sdkInstance.initConfig.push.meta.isLargeIconDisplayEnabled) return
        try {
            val bitmap =
                if (notificationPayload.addOnFeatures.largeIconUrl.isNotBlank()) {
                    BitmapLoader(sdkInstance)
                        .loadBitmap(
                            notificationPayload.addOnFeatures.largeIconUrl,
                            if (notificationPayload.addOnFeatures.isRichPush) {
                                CacheStrategy.MEMORY
                            } else {
                                CacheStrategy.NONE
                            },
                        )
                } else {
                    null
                }
            val fallbackLargeIcon = sdkInstance.initConfig.push.meta.largeIcon
            val fallbackLargeIconBitmap =
                if (bitmap == null && fallbackLargeIcon != -1) {
                    BitmapFactory.decodeResource(context.resources, fallbackLargeIcon, null)
                } else {
                    null
                }
            if (bitmap != null) {
                builder.E(bitmap)
            } else if (fallbackLargeIconBitmap != null) {
                builder.E(fallbackLargeIconBitmap)
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag setNotificationLargeIcon(): Setting Large Icon Failed." }
        }
    }

    private fun createDefaultChannel() {
        // An existing channel is kept. Otherwise the default channel id is used, and that channel
        // is expected to exist.
        if (PushUtils.isNotificationChannelAvailable(context, notificationPayload.channelId)) return
        notificationPayload.channelId = "moe_default_channel"
    }
}
