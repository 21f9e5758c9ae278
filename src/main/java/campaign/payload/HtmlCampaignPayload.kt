/*
 * Extends a campaign payload with HTML content and optional asset metadata, and its toString puts
 * the base fields first.
 */
package campaign.payload

internal open class HtmlCampaignPayload(
    campaignPayload: CampaignPayload,
    val htmlAssets: HtmlMeta?,
    val htmlPayload: String,
) : CampaignPayload(campaignPayload) {
    override fun toString(): String = "HtmlCampaignPayload(${super.toString()},htmlAssets=$htmlAssets, htmlPayload='$htmlPayload')"
}
