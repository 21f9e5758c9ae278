/*
 * Stops a rich-push notification's timers. cancelProgressUpdate removes the pending progress
 * alarm, and dismissNotification removes the notification and starts deleting its cached images.
 * Both methods log first and then work only through the context and the payload.
 */
package richpush

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.core.mapper.ContextUtils
import model.SdkInstance
import pushbase.internal.PushReceiver
import pushbase.notification.cancelNotification
import pushbase.notification.deleteCachedImagesAsync
import pushbase.notification.getNotificationTagFromBundle

/** What rich-push timers do to their notification. */
internal object NotificationActions {
    private const val TAG = "RichPush_NotificationActions"

    /** Cancels the progress alarm of the notification: action "action_progress_update", request code the tag's hash. */
    fun cancelProgressUpdate(context: Context, payload: Bundle, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$TAG cancelProgressUpdate() : " }
        // The action, the receiver and the request code must match the scheduled alarm's intent,
        // or AlarmManager.cancel finds no alarm to cancel.
        val intent = Intent(context, PushReceiver::class.java).setAction("action_progress_update")
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(
            ContextUtils.getPendingIntentBroadcast(context, getNotificationTagFromBundle(payload).hashCode(), intent)
        )
    }

    /**
     * The notification is cancelled by the tag argument, not by a tag read from the payload. The
     * payload goes only to the image cleanup.
     */
    fun dismissNotification(context: Context, payload: Bundle, templateName: String, tag: String, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$TAG dismissNotification() : $templateName $tag" }
        cancelNotification(context, 17987, tag)
        // Started after the cancel call and runs asynchronously, so this method returns before the
        // images are gone.
        deleteCachedImagesAsync(context, sdkInstance, payload)
    }
}
