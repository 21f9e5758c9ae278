package entities

import org.json.JSONArray
import org.json.JSONObject

/** A row of TRIGGERED_CAMPAIGN_PATHS. */
data class CampaignEntity(
    val campaignId: String,
    val module: String,
    val campaignPath: JSONObject,
    val expiryTime: Long,
    val secondaryPath: JSONArray
)
