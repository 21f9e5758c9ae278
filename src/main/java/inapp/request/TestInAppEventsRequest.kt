/*
 * Request carrying one JSON batch of test in-app events and its id.
 */
package inapp.request

import kotlinx.serialization.json.JsonObject
import sdk.network.model.BaseRequest

internal class TestInAppEventsRequest(baseRequest: BaseRequest, val batch: JsonObject, val batchId: String) :
    BaseRequest(baseRequest)
