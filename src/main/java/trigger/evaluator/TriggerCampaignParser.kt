package trigger.evaluator

import model.CampaignPathNode
import model.PathType
import models.CampaignPathInfo
import models.Module
import org.json.JSONObject

/** Keys of the campaign rows the storage hands to the campaign manager. */
internal object PipelineConstants {
    const val CAMPAIGN_ID = "campaign_id"
    const val CAMPAIGN_DTO = "campaign_dto"

    /** Carries the stored expiry time, which updateCampaignsForEvaluation takes as its expiryTime. */
    const val LAST_UPDATED_TIME = "last_updated_time"
}

/**
 * Parses a campaign's trigger payload:
 * `{"module": "IN_APP", "expiry_time": millis,
 *   "primary_condition": {"event_name": name, "attributes": filter?},
 *   "secondary_condition": {"event_name": name, "attributes": filter?, "wait_period": millis?}?}`.
 * An attribute filter is one condition of the filter rules (`rules.filter.FilterCondition`).
 */
internal object TriggerCampaignParser {

    /** The campaign's path, or null when the payload is not a valid trigger. */
    fun fromCampaignPayload(payload: JSONObject, campaignId: String): CampaignPathInfo? = try {
        val secondary = payload.optJSONObject("secondary_condition")
        CampaignPathInfo(
            campaignId,
            Module.valueOf(payload.getString("module")),
            payload,
            listOf(
                node(
                    payload.getJSONObject("primary_condition"), PathType.PRIMARY,
                    listOfNotNull(secondary?.let { node(it, PathType.SECONDARY, emptyList()) })
                )
            ),
            payload.getLong("expiry_time"),
            secondary?.optLong("wait_period", -1) ?: -1
        )
    } catch (e: Exception) {
        null
    }

    private fun node(condition: JSONObject, pathType: PathType, child: List<CampaignPathNode>) =
        CampaignPathNode(condition.getString("event_name"), pathType, condition.optJSONObject("attributes"), child)
}
