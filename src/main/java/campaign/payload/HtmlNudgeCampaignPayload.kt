/*
 * Specializes the HTML campaign payload with an in-app position, a nudge style and a container id.
 * Its toString appends these after the parent's text, which already includes the base campaign
 * fields.
 */
package campaign.payload

import position.InAppPosition
import style.HtmlNudgeStyle

internal class HtmlNudgeCampaignPayload(
    campaignPayload: CampaignPayload,
    htmlAssets: HtmlMeta?,
    htmlPayload: String,
    val position: InAppPosition,
    val htmlNudgeStyle: HtmlNudgeStyle,
    val containerId: Int,
) : HtmlCampaignPayload(
        campaignPayload,
        htmlAssets,
        htmlPayload,
    ) {
    override fun toString(): String =
        "HtmlNudgeCampaignPayload(${super.toString()}, position=$position, htmlNudgeStyle=$htmlNudgeStyle, containerId=$containerId)"
}
