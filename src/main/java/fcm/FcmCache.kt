package fcm

import listener.PushListener
import listeners.TokenListener
import java.util.concurrent.CopyOnWriteArraySet

/** The app's listeners for push tokens and for pushes that are not the SDK's; the app adds to them. */
object FcmCache {
    val pushListeners: MutableSet<PushListener> = CopyOnWriteArraySet()
    val tokenListeners: MutableSet<TokenListener> = CopyOnWriteArraySet()
}
