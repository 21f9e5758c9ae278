/*
 * Holds a device authorization result: a success flag, a token that may be null, and a response
 * code.
 */
package sdk.network.model

data class DeviceAuthorizationResponse(
    val isSuccess: Boolean,
    val token: String?,
    val responseCode: Int
)
