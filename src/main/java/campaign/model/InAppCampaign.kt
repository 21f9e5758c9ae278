package campaign.model

import campaigns.CampaignState
import org.json.JSONObject

/** A campaign as it is stored: its meta as the server sent it, and its display state. */
internal class InAppCampaign(val campaignId: String, val meta: JSONObject, val state: CampaignState)
