/*
 * The controller's userStateNotifier hears of the logout first, and hears that it is complete only
 * after the repository and clearData have run. The sync, when wanted, is triggered before anything
 * is cleared. dispatch handles a DispatchRequest on the given TaskExecutor, or inline on the
 * calling thread when the executor is null.
 */
package app.core

import android.content.Context
import dispatch.DispatchRequest
import model.SdkInstance
import pushbase.notification.clearData
import sync.DataSyncManager
import sync.SyncReason
import tasks.TaskExecutor

/** Logs the user out: pending data is sent unless it is to be deleted, then the user's data is cleared. */
class DispatchHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_DispatchHandler"

    fun logoutUser(context: Context, deleteUserData: Boolean) {
        sdkInstance.logger.log { "$tag logoutUser() : deleteUserData: $deleteUserData" }
        val notifier = ComponentProvider.getController(sdkInstance).userStateNotifier
        notifier.onLogoutStarted(false)
        if (!deleteUserData) DataSyncManager.triggerDataSync(context, sdkInstance, SyncReason.LOGOUT, true)
        ComponentProvider.getRepository(context, sdkInstance).clearUserData()
        clearData(context, sdkInstance)
        notifier.onLogoutCompleted(false)
    }

    companion object {
        @JvmStatic
        fun dispatch(executor: TaskExecutor?, request: DispatchRequest, handler: DispatchHandler) {
            if (executor != null) executor.execute { request.handle(handler) } else request.handle(handler)
        }
    }
}
