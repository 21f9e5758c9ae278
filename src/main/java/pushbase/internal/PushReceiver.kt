/*
 * Dispatches push broadcasts by intent action: auto-dismiss cancels the campaign's notification,
 * show-notification rebuilds it on an executor thread, and any other action goes to
 * IntentActionHandler.
 */
package pushbase.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import global.ThreadUtils
import pushbase.notification.cancelNotification
import pushbase.notification.getNotificationTagFromCampaignId
import richpush.IntentActionHandler

/** The alarms of pushes: auto-dismiss, show again, and the rich-push timer and progress actions. */
class PushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents without extras are ignored, whatever their action.
        val payload = intent.extras ?: return
        when (val action = intent.action) {
            "MOE_ACTION_NOTIFICATION_AUTO_DISMISS" ->
                cancelNotification(context, 17987, getNotificationTagFromCampaignId(payload.getString("gcm_campaign_id", "")))
            "MOE_ACTION_SHOW_NOTIFICATION" ->
                ThreadUtils.getExecutor().submit { PushHelper.showNotificationFromBundle(context, payload) }
            // This branch keeps a null action out of the else case, so IntentActionHandler always
            // gets a non-null action.
            null -> return
            else -> IntentActionHandler(context, action, payload).handleAction()
        }
    }
}
