package sdk.network.model

class PayloadRequest(val baseRequest: BaseRequest, val payload: Payload) :
    BaseRequest(baseRequest)
