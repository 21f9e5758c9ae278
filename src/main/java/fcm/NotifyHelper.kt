/*
 * Delivers each received RemoteMessage to every listener in FcmCache.pushListeners as a separate
 * post to the main handler. An exception from one listener is logged and does not stop the others.
 */
package fcm

import com.google.firebase.messaging.RemoteMessage
import global.ThreadUtils
import listener.PushListener
import sdk.logging.Logger

private const val TAG = "FCM_8.0.0_NotifyHelper"

internal fun broadcastPush(remoteMessage: RemoteMessage) {
    FcmCache.pushListeners.forEach {
        notifyListener(it, remoteMessage)
    }
}

private fun notifyListener(
    listener: PushListener,
    remoteMessage: RemoteMessage
) {
    ThreadUtils.mainHandler.post {
        try {
            listener.onMessage(remoteMessage)
        } catch (e: Exception) {
            Logger.print(1, e) { "$TAG notifyNonMoEngagePush() : " }
        }
    }
}
