package fcm

import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import pushbase.internal.PushHelper

/** The push service's entry into the SDK: new tokens, and messages for the SDK or for the app. */
class PushMessageService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        TokenRegistrationHandler.processPushToken(applicationContext, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val payload = Bundle().apply { remoteMessage.data.forEach { (key, value) -> putString(key, value) } }
        if (payload.containsKey("gcm_campaign_id")) {
            PushHelper.showNotificationFromBundle(applicationContext, payload)
        } else {
            broadcastPush(remoteMessage)
        }
    }
}
