/*
 * Registers this object as an app-state observer on the first foreground setup and never again. On
 * each background event it shuts down the token retry executor.
 */
package fcm

import android.content.Context
import lifecycle.AppStateManager
import observer.AppStateObserver
import sdk.logging.Logger

internal object FcmModuleManager : AppStateObserver {

    private var setupDone = false

    private val lock = Any()

    fun setupOnAppForeground() {
        // The flag is checked again inside the lock, so two racing first calls register the
        // observer only once.
        if (setupDone) return
        synchronized(lock) {
            if (!setupDone) {
                Logger.print { "FCM_8.0.0_FcmModuleManager setupOnAppForeground() : Starting setup for FCM module" }
                AppStateManager.registerObserver(this)
                setupDone = true
            }
        }
    }

    override fun onAppBackground(context: Context) {
        Logger.print { "FCM_8.0.0_FcmModuleManager onAppBackground() : " }
        TokenRegistrationHandler.shutdownRetryExecutor(context)
    }
}
