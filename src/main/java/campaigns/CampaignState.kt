package campaigns

/** How often and when a campaign was last shown. */
data class CampaignState(val count: Int, val lastShowTime: Long, val expiryTime: Long)
