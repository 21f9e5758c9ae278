/*
 * Pairs a stats JSON object with a request id and a timestamp.
 */
package campaign.payload

import org.json.JSONObject

internal data class StatModel(
    val _id: Long = -1,
    val timestamp: Long,
    val requestId: String,
    val statsJson: JSONObject,
)
