package app.campaign

/**
 * Data of an in-app campaign.
 *
 * @param campaignId Identifier for a campaign
 * @param campaignName Name of the bound campaign
 * @param campaignContext Context for a campaign
 */
class CampaignData(
    val campaignId: String,
    val campaignName: String,
    val campaignContext: CampaignContext
) {
    /**
     * Delegates to CampaignContext, so the full payload JSON appears in logs.
     */
    override fun toString(): String {
        return "CampaignData(campaignId=$campaignId, campaignName=$campaignName, campaignContext=$campaignContext)"
    }
}
