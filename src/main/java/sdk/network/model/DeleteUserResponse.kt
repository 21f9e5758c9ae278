/*
 * Reports whether a user deletion succeeded, with its message and status code.
 */
package sdk.network.model

data class DeleteUserResponse(
    val isSuccess: Boolean, val message: String,
    val statusCode: Int
)
