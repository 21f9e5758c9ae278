/*
 * Assembles the notification for one payload: a base builder with text, icons, color and action
 * buttons, plus optional big-picture or big-text styles, click and dismiss intents, an
 * auto-dismiss timer and a group summary. The text is resolved once at construction into
 * textContent, parsed as HTML for rich or HTML payloads, and every style reuses it.
 * createDefaultChannel, run inside buildNotification, may overwrite the payload's channelId, so
 * buildGroupSummary sees that fallback channel only if buildNotification ran first. Action buttons
 * and the delete intent carry the payload extras, while the auto-dismiss broadcast carries only
 * the campaign ID.
 */
package pushbase.notification

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat
import pushbase.internal.PushReceiver
import pushbase.internal.PushWorker
import model.TextContent
import org.json.JSONArray
import org.json.JSONObject
import payload.NotificationPayload
import model.SdkInstance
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
     * Computed during construction from the payload as it is at that moment; later edits to the
     * payload text are not reflected.
     */
    val textContent = createTextContent()

    fun buildNotification(): NotificationCompat.Builder {
        // Must run before the Builder is created because it may replace the payload's channelId,
        // which the constructor below reads.
        createDefaultChannel()
        val builder = NotificationCompat.Builder(context, notificationPayload.channelId)
        builder
            .setContentTitle(textContent.title)
            .setContentText(textContent.message)
        if (textContent.summary.isNotBlank()) {
            builder.setSubText(textContent.summary)
        }
        addSmallIcon(builder)
        addLargeIcon(builder)
        val backgroundColor = sdkInstance.initConfig.push.meta.notificationColor
        // -1 marks an unset color; any other value is resolved as a color resource ID.
        if (backgroundColor != -1) {
            builder.setColor(context.resources.getColor(backgroundColor))
        }
        addActionButtons(builder)
        return builder
    }

    /**
     * Delegates to BigPictureNotificationBuilder with the already resolved text; returns false
     * when no image could be applied, leaving the builder's style untouched.
     */
    fun applyBigPictureStyle(builder: NotificationCompat.Builder): Boolean =
        BigPictureNotificationBuilder(context, sdkInstance)
            .buildNotificationWithBigPicture(builder, notificationPayload, textContent)

    /**
     * Builds a separate summary notification for the payload's group key that carries only icons,
     * with no text or intents.
     */
    fun buildGroupSummary(): Notification {
        val builder =
            NotificationCompat
                .Builder(context, notificationPayload.channelId)
                .setGroup(notificationPayload.addOnFeatures.groupKey)
                .setGroupSummary(true)
        addSmallIcon(builder)
        addLargeIcon(builder)
        return builder.build()
    }

    fun applyBigTextStyle(builder: NotificationCompat.Builder) {
        sdkInstance.logger.log { "$tag applyBigTextStyle() : Applying Big Text Style for the notification" }
        val style =
            NotificationCompat
                .BigTextStyle()
                .setBigContentTitle(textContent.title)
                .bigText(textContent.message)
        if (textContent.summary.isNotBlank()) {
            style.setSummaryText(textContent.summary)
        }
        builder.setStyle(style)
    }

    /**
     * Both pending intents get fresh request codes from getUniqueNumber, so separate notifications
     * do not share or overwrite each other's PendingIntent. The delete intent goes to PushWorker
     * with the full payload and the cleared action, and the content intent opens through the main
     * activity with actionIntent.
     */
    fun setClickAndDismissIntents(
        builder: NotificationCompat.Builder,
        actionIntent: Intent,
    ) {
        builder.setDeleteIntent(
            context.getServiceIntent(
                getUniqueNumber() or 501,
                Intent(context, PushWorker::class.java)
                    .putExtras(notificationPayload.payload)
                    .setAction("ACTION_NOTIFICATION_CLEARED"),
            ),
        )
        builder.setContentIntent(context.getPendingIntentForMainActivity(getUniqueNumber(), actionIntent))
    }

    /**
     * autoDismissTime is treated as an absolute time in seconds, with -1 meaning none. Below API
     * 26 an RTC_WAKEUP alarm sends a broadcast to PushReceiver at that instant; from API 26 the
     * builder timeout is the remaining milliseconds, e.g. a dismiss time 90,000 ms after now gives
     * setTimeoutAfter(90000).
     */
    fun addAutoDismiss(notificationBuilder: NotificationCompat.Builder) {
        // set auto dismiss if set
        if (notificationPayload.addOnFeatures.autoDismissTime != -1L) {
            sdkInstance.logger.log { "$tag addAutoDismissIfAny() : Dismiss time: ${notificationPayload.addOnFeatures.autoDismissTime}" }
            val dismissTime = notificationPayload.addOnFeatures.autoDismissTime * 1000
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val intent = context.getBroadcastIntent(getUniqueNumber(), createAutoDismissIntent())
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.set(AlarmManager.RTC_WAKEUP, dismissTime, intent)
            } else {
                notificationBuilder
                    .setTimeoutAfter(dismissTime - currentMillis())
            }
        }
    }

    /**
     * HTML is parsed when the payload is rich push or flagged as HTML; in that branch a null or
     * blank summary becomes an empty string, while the plain branch passes the summary through
     * unchanged.
     */
    private fun createTextContent(): TextContent =
        if (notificationPayload.addOnFeatures.isRichPush || notificationPayload.addOnFeatures.hasHtmlContent) {
            // 63: compact HTML mode
            TextContent(
                HtmlCompat.fromHtml(notificationPayload.text.title, 63),
                HtmlCompat.fromHtml(notificationPayload.text.message, 63),
                if (!notificationPayload.text.summary.isNullOrBlank()) {
                    HtmlCompat.fromHtml(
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

    /**
     * Each button whose json is present becomes an action, and buttons with null json are skipped.
     * A JSON error, such as a missing name key, ends the loop and keeps only the buttons already
     * added.
     */
    private fun addActionButtons(builder: NotificationCompat.Builder) {
        if (notificationPayload.actionButtons.isEmpty()) {
            return
        }
        try {
            sdkInstance.logger.log { "$tag addActionButtonToNotification() : Adding action buttons" }
            for (index in notificationPayload.actionButtons.indices) {
                val actionButton = notificationPayload.actionButtons[index]
                actionButton.json?.let { json ->
                    val intent =
                        if ("remindLater" == json.getString("name")) {
                            createClickDialogIntent(context, notificationPayload.payload)
                        } else {
                            createPushTrackerIntent(context, notificationPayload.payload)
                        }
                    intent.putExtra("moe_action_id", actionButton.id)
                    // The single action is wrapped into an actions array, e.g. {"name":"x"}
                    // becomes {"actions":[{"name":"x"}]}.
                    intent.putExtra("moe_action", wrapActionsJson(actionJson = json).toString())
                    builder.addAction(
                        NotificationCompat.Action(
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

    private fun wrapActionsJson(actionJson: JSONObject) =
        JSONObject().apply {
            val actionsArray = JSONArray()
            actionsArray.put(actionJson)
            put("actions", actionsArray)
        }

    private fun addSmallIcon(builder: NotificationCompat.Builder) {
        val smallIcon = sdkInstance.initConfig.push.meta.smallIcon
        // -1 means no small icon is configured, and in that case none is set here.
        if (smallIcon != -1) {
            builder.setSmallIcon(smallIcon)
        }
    }

    /**
     * The broadcast carries only the campaign ID, not the full payload.
     */
    private fun createAutoDismissIntent(): Intent {
        return Intent(context, PushReceiver::class.java)
                .putExtra("gcm_campaign_id", notificationPayload.campaignId)
                .setAction("MOE_ACTION_NOTIFICATION_AUTO_DISMISS")
    }

    private fun addLargeIcon(builder: NotificationCompat.Builder) {
        if (!sdkInstance.initConfig.push.meta.isLargeIconDisplayEnabled) return
        try {
            // The remote large icon is cached in memory only for rich push; other pushes load it
            // without caching.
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
                builder.setLargeIcon(bitmap)
            } else if (fallbackLargeIconBitmap != null) {
                builder.setLargeIcon(fallbackLargeIconBitmap)
            }
        } catch (throwable: Throwable) {
            // Any failure is logged, and the notification is left without a large icon.
            sdkInstance.logger.log(1, throwable) { "$tag setNotificationLargeIcon(): Setting Large Icon Failed." }
        }
    }

    /**
     * When the requested channel is unavailable, the payload itself is switched to
     * moe_default_channel, so every later read of channelId sees the default.
     */
    private fun createDefaultChannel() {
        if (isNotificationChannelAvailable(context, notificationPayload.channelId)) return
        notificationPayload.channelId = "moe_default_channel"
    }
}
