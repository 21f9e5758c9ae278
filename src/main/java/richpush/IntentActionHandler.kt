/*
 * Handles two rich-push intent actions, progress update and timer expiry, using the notification's
 * payload Bundle. handleAction logs the payload, finds the SdkInstance for it, and queues a task
 * on that instance's task handler, which picks a branch by intentAction. Both branches load the
 * stored campaign payload by its gcm_campaign_id. A progress update re-shows the notification only
 * while one with the same tag is still active; otherwise it cancels further updates. Timer expiry
 * cancels progress updates, then dismisses the notification by its tag.
 */
package richpush

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import pushbase.internal.PushHelper
import sdk.logging.Logger
import pushbase.notification.getNotificationTagFromBundle
import model.SdkInstance
import task.Task
import utils.PayloadUtils
import global.ThreadUtils

class IntentActionHandler(
    private val context: Context,
    private val intentAction: String,
    private val payload: Bundle
) {
    private val tag = "RichPush_5.1.0_IntentActionHandler"

    fun handleAction() {
        try {
            // The payload is read and the SDK instance resolved off the caller's thread, on the
            // shared executor.
            ThreadUtils.getExecutor().submit {
                PayloadUtils.logPayload(payload)
                // A payload that maps to no SDK instance ends the work silently.
                val sdkInstance = PushHelper.getSdkInstanceForPayload(payload) ?: return@submit
                sdkInstance.taskHandler.submit(Task("MOE_RICH_PUSH_INTENT_ACTION_TASK", false) {
                    sdkInstance.logger.log { "$tag handleAction(): will process $intentAction" }
                    // Action strings other than the two listed match no branch, so nothing is
                    // done.
                    when (intentAction) {
                        "action_progress_update" -> handleProgressUpdateAction(context, sdkInstance, payload)
                        "action_timer_on_expiry" -> handleTimerExpiryAction(context, sdkInstance, payload)
                    }
                })
            }
        } catch (t: Throwable) {
            Logger.print(1, t) { "$tag handleAction() : " }
        }
    }

    fun handleProgressUpdateAction(context: Context, sdkInstance: SdkInstance, payload: Bundle) {
        sdkInstance.logger.log { "$tag handleProgressUpdateAction() : will update progress value in the notification" }

        val campaignId = payload.getString("gcm_campaign_id")
        // A missing campaign id, or no stored payload for it, stops the update.
        val campaignPayload = getCampaignPayload(campaignId, context, sdkInstance) ?: return
        val notificationTag = getNotificationTagFromBundle(payload)
        sdkInstance.logger.log { "$tag handleProgressUpdateAction(): Notification Tag: $notificationTag" }
        if (notificationTag.isBlank()) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only notifications still shown are returned, so a null match is treated as dismissed.
        val notificationInTray = manager.activeNotifications.find { it.tag == notificationTag }
        if (notificationInTray != null) {
            // The flag is put into the stored campaign payload, not the incoming one, before it is
            // shown again.
            campaignPayload.putBoolean("moe_re_notify", true)
            PushHelper.showNotificationFromBundle(context, campaignPayload)
        } else {
            sdkInstance.logger.log { "$tag handleProgressUpdateAction() : Notification Tag: $notificationTag is in dismissed state, cancelling the progress update." }
            NotificationActions.cancelProgressUpdate(context, payload, sdkInstance)
        }
    }

    fun handleTimerExpiryAction(context: Context, sdkInstance: SdkInstance, payload: Bundle) {
        sdkInstance.logger.log { "$tag handleTimerExpiryAction() : " }

        val templateName = payload.getString("displayName") ?: return
        val campaignId = payload.getString("gcm_campaign_id")
        val campaignPayload = getCampaignPayload(campaignId, context, sdkInstance) ?: return

        // Cancellation uses the incoming payload and runs even if dismissal later stops on a blank
        // tag.
        NotificationActions.cancelProgressUpdate(context, payload, sdkInstance)
        dismissNotification(context, campaignPayload, templateName, sdkInstance)
    }

    fun dismissNotification(context: Context, campaignPayload: Bundle, templateName: String, sdkInstance: SdkInstance) {
        val notificationTag = getNotificationTagFromBundle(campaignPayload)
        sdkInstance.logger.log { "$tag dismissNotification() : notificationTag: $notificationTag, templateName: $templateName" }
        if (notificationTag.isBlank()) {
            return
        }
        NotificationActions.dismissNotification(context, campaignPayload, templateName, notificationTag, sdkInstance)
    }

    /**
     * A null campaign id returns null without querying PushHelper.
     */
    fun getCampaignPayload(campaignId: String?, context: Context, sdkInstance: SdkInstance): Bundle? {
        if (campaignId == null) {
            return null
        }
        return PushHelper.getCampaignPayload(context, sdkInstance, campaignId)
    }
}
