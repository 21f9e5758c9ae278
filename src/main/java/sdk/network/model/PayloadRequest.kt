/*
 * Pairs a payload with a copy of a base request whose isEncrypted is left at its default of false.
 */
package sdk.network.model

import model.Payload

class PayloadRequest(val baseRequest: BaseRequest, val payload: Payload) :
    BaseRequest(baseRequest)
