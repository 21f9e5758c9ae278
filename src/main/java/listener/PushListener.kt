package listener

import com.google.firebase.messaging.RemoteMessage

/** Hears the pushes that are not the SDK's own. */
fun interface PushListener {
    fun onMessage(remoteMessage: RemoteMessage)
}
