/*
 * Callback interfaces: one that starts a module with a context, one that receives a user
 * deletion's result.
 */
package listener

import android.content.Context
import sdk.network.model.DeleteUserResponse

fun interface ModuleInitializer {
    fun initialize(context: Context)
}

fun interface DeleteUserListener {
    fun onResult(response: DeleteUserResponse)
}
