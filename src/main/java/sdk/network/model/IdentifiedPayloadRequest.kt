package sdk.network.model

/**
 * A class that represents the `Request` for sending [payload] to the server with the active
 * [baseRequest].
 */
class IdentifiedPayloadRequest(
    val baseRequest: BaseRequest,
    val requestId: String, val payload: DeviceInfoPayload
) :
    BaseRequest(
        baseRequest
    )
