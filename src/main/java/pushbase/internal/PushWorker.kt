/*
 * Service that, for ACTION_NOTIFICATION_CLEARED with extras, deletes the cleared push's cached
 * images under the default instance, then stops.
 */
package pushbase.internal

import android.app.Service
import android.content.Intent
import android.os.IBinder
import pushbase.notification.deleteCachedImagesAsync

/** Hears a notification being cleared from the tray, and deletes its images. */
class PushWorker : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val payload = intent?.extras
        if (intent?.action == "ACTION_NOTIFICATION_CLEARED" && payload != null) {
            PushHelper.getSdkInstanceForPayload(payload)?.let { deleteCachedImagesAsync(applicationContext, it, payload) }
        }
        // stopSelf(startId) stops only if no later start arrived; START_NOT_STICKY keeps the
        // service from being restarted after it is killed.
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
