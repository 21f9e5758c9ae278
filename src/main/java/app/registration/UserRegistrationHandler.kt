/*
 * Holds an optional scheduled executor and an enabled flag. shutdownScheduler stops the executor
 * only if one exists and is not already shut down, and it logs and swallows any error thrown while
 * doing so.
 */
package app.registration

import android.content.Context
import model.SdkInstance
import java.util.concurrent.ScheduledExecutorService

internal class UserRegistrationHandler(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag: String = "Core_UserRegistrationHandler"

    /**
     * Null until assigned; while it is null, shutdownScheduler does nothing.
     */
    private var scheduler: ScheduledExecutorService? = null

    /**
     * Starts false and is read through getEnabled.
     */
    private var enabled: Boolean = false

    fun shutdownScheduler() {
        try {
            val scheduler = this.scheduler
            if (scheduler != null && scheduler.isShutdown.not()) {
                sdkInstance.logger.log {
                    "$tag onAppBackground() : Shutting down scheduler."
                }
                // shutdownNow tries to stop running tasks and does not start queued ones.
                this.scheduler?.shutdownNow()
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag onAppBackground() : "
            }
        }
    }

    fun getEnabled(): Boolean = enabled
}
