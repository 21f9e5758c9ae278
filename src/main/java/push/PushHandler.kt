/*
 * Asks the backend to delete the user. Only on success does it clear the user's preferences and
 * rows and the push data, and then tell the user-state observers. The listener receives the result
 * either way.
 */
package push

import android.content.Context
import app.core.ComponentProvider
import listener.DeleteUserListener
import model.SdkInstance
import pushbase.notification.clearData
import sdk.network.core.NetworkErrorResponse
import sdk.network.core.NetworkSuccessResponse
import sdk.network.model.DeleteUserResponse

/** Deletes the user on the backend and, when it agrees, on this device. */
class PushHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_PushHandler"

    fun deleteUser(context: Context, listener: DeleteUserListener) {
        val repository = ComponentProvider.getRepository(context, sdkInstance)
        // A success is reported with status 200 and the body. An error keeps the response's own
        // status code and body.
        val response = when (val result = repository.deleteUser()) {
            is NetworkSuccessResponse -> DeleteUserResponse(true, result.body, 200)
            is NetworkErrorResponse -> DeleteUserResponse(false, result.body, result.statusCode)
        }
        sdkInstance.logger.log { "$tag deleteUser() : $response" }
        if (response.isSuccess) {
            // Local data is cleared before the observers are told, so observers see the user's
            // data already gone.
            repository.clearUserData()
            clearData(context, sdkInstance)
            ComponentProvider.getController(sdkInstance).userStateNotifier.onUserDeleted()
        }
        // This is called after any clean-up, on both success and failure.
        listener.onResult(response)
    }
}
