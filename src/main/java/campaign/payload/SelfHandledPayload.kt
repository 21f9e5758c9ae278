/*
 * Carries a campaign whose content is a raw custom string, and its toString labels it
 * SelfHandledCampaignPayload.
 */
package campaign.payload

internal class SelfHandledPayload(
    campaignPayload: CampaignPayload,
    val customPayload: String,
) : CampaignPayload(campaignPayload) {
    override fun toString(): String = "SelfHandledCampaignPayload(${super.toString()}, customPayload='$customPayload')"
}
