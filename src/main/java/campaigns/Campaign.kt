package campaigns

/** An in-app campaign as the meta sync delivered it, with its display state. */
data class Campaign(val campaignMeta: CampaignMeta, val campaignState: CampaignState) {
    val meta: CampaignMeta get() = campaignMeta
    val state: CampaignState get() = campaignState
}
