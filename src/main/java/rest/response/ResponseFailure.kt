package rest.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Failed result of an API call, holding the error code and the error message.
 */
@Serializable
@SerialName("com.moengage.core.internal.rest.ResponseFailure")
internal class ResponseFailure(
    val errorCode: Int,
    val errorMessage: String
) : ApiResult
