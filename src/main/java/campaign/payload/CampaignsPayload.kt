/*
 * Holds a limit alongside lists of campaigns and of error campaigns.
 */
package campaign.payload

internal data class CampaignsPayload(
    val limit: Int,
    val campaigns: List<*>,
    val errorCampaigns: List<*>,
)
