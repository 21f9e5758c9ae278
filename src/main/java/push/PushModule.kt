package push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import fcm.FcmModuleManager
import fcm.TokenRegistrationHandler
import lifecycle.AppStateManager
import pushbase.notification.isNotificationChannelAvailable
import state.AppStateRegistry

/**
 * The push module's start, called once by the SDK start: creates the default channel, and from then
 * on, on each foreground, sets up the module (which stops token retries on background) and fetches
 * the push token.
 */
object PushModule {

    fun initialise(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isNotificationChannelAvailable(context, "moe_default_channel")) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel("moe_default_channel", "General", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        AppStateRegistry.registerListener(::onAppStateChanged)
    }

    private fun onAppStateChanged(context: Context) {
        if (AppStateManager.isForeground()) {
            FcmModuleManager.setupOnAppForeground()
            TokenRegistrationHandler.registerForPush(context)
        }
    }
}
