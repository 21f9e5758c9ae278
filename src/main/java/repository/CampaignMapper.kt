/*
 * Turns a campaign's meta JSON into CampaignMeta, both when a new campaign JSON becomes an
 * InAppCampaign and when stored entities are read back as Campaign. template_type, campaign_id,
 * campaign_name and expiry_time are required; the other keys fall back to defaults.
 */
package repository

import campaign.model.InAppCampaign
import campaign.payload.TemplateType
import campaigns.Campaign
import campaigns.CampaignMeta
import campaigns.CampaignState
import campaigns.DeliveryControl
import campaigns.DisplayControl
import campaigns.FrequencyCapping
import inapp.api.orientations
import org.json.JSONArray
import org.json.JSONObject
import position.InAppPosition
import rules.DisplayRules
import types.CampaignCategory

/** Reads a campaign's meta JSON; a campaign whose meta does not parse throws. */
internal class CampaignMapper {

    fun campaignFromJson(json: JSONObject): InAppCampaign {
        val meta = metaFromJson(json)
        // The state is built fresh, carrying the meta's expiry time.
        return InAppCampaign(meta.campaignId, json, CampaignState(0, 0, meta.expiryTime))
    }

    fun toCampaign(entity: InAppCampaign): Campaign = Campaign(metaFromJson(entity.meta), entity.state)

    fun toCampaigns(entities: List<InAppCampaign>): List<Campaign> = entities.map { toCampaign(it) }

    private fun metaFromJson(json: JSONObject): CampaignMeta {
        // Only HTML maps to TemplateType.HTML; every other name, SELF_HANDLED included, is NATIVE,
        // while the raw name is kept for CampaignCache's checks.
        val templateTypeName = json.getString("template_type")
        // Missing display or delivery objects read as empty, so delay, priority and max_times
        // become 0 and ignore_global_delay false.
        val display = json.optJSONObject("display") ?: JSONObject()
        val delivery = json.optJSONObject("delivery") ?: JSONObject()
        // min_delay is read in seconds and kept in milliseconds, e.g. 30 gives 30,000. An absent
        // or empty position gives null, but an unknown position or category name makes valueOf
        // throw.
        return CampaignMeta(
            json.getString("campaign_id"),
            json.getString("campaign_name"),
            json.getLong("expiry_time"),
            if (templateTypeName == "HTML") TemplateType.HTML else TemplateType.NATIVE,
            templateTypeName,
            json.optString("display_type", "POP_UP"),
            json.optString("position").ifEmpty { null }?.let { InAppPosition.valueOf(it) },
            CampaignCategory.valueOf(json.optString("category", "GENERAL")),
            orientations(json.optJSONArray("orientations")),
            DisplayControl(
                DisplayRules(stringSet(display.optJSONArray("screen_names")), stringSet(display.optJSONArray("contexts"))),
                display.optLong("delay", 0)
            ),
            DeliveryControl(
                delivery.optLong("priority", 0),
                FrequencyCapping(
                    delivery.optBoolean("ignore_global_delay"), delivery.optInt("max_times", 0),
                    delivery.optLong("min_delay", 0) * 1000
                )
            ),
            json.optJSONObject("trigger")
        )
    }

    /**
     * A null array gives null rather than an empty set, so an absent list differs from an empty
     * one; duplicates collapse.
     */
    private fun stringSet(array: JSONArray?): Set<String>? = array?.let { (0 until it.length()).map(it::getString).toSet() }
}
