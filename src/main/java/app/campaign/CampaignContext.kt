/*
 * Wraps a campaign's JSON payload, keeping its cid string and an attribute map built from that
 * payload. The Factory's create builds one straight from JSON, and toString prints the raw
 * payload.
 */
package app.campaign

import org.json.JSONException
import org.json.JSONObject
import utils.jsonToMap

class CampaignContext(
    val formattedCampaignId: String,
    val payload: JSONObject,
    val attributes: Map<*, *>
) {
    // The payload is not part of the comparison.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CampaignContext

        if (formattedCampaignId != other.formattedCampaignId) return false
        if (attributes != other.attributes) return false

        return true
    }

    /**
     * Hashes only the two fields that equals compares, so equal contexts always hash alike even
     * when their payloads differ.
     */
    override fun hashCode(): Int = 31 * formattedCampaignId.hashCode() + attributes.hashCode()

    override fun toString(): String {
        return payload.toString()
    }

    companion object Factory {
        @Throws(JSONException::class)
        fun create(payload: JSONObject): CampaignContext {
            // Throws JSONException when cid is missing, so create fails before any attributes are
            // built.
            val formattedCampaignId = payload.getString("cid")
            val attributes = payload.jsonToMap()

            return CampaignContext(formattedCampaignId, payload, attributes)
        }
    }
}
