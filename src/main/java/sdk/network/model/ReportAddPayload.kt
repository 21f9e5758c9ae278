/*
 * Holds a batch's JSON data together with its query parameters as one value object.
 */
package sdk.network.model

import org.json.JSONObject

data class ReportAddPayload(val batchData: JSONObject, val queryParams: JSONObject)
