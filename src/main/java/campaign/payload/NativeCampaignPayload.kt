/*
 * Holds a native campaign built on the base campaign payload and rooted at one primary container
 * with its own widget tree. It also carries alignment, position and an untyped map of
 * accessibility data for static images.
 */
package campaign.payload

import layout.Alignment
import position.InAppPosition

internal class NativeCampaignPayload(
    campaignPayload: CampaignPayload,
    val primaryContainer: InAppContainer,
    val alignment: Alignment,
    val position: InAppPosition,
    val staticImagesAccessibilityData: Map<*, *>,
) : CampaignPayload(campaignPayload) {
    override fun toString(): String =
        "NativeCampaignPayload(${super.toString()}, primaryContainer=$primaryContainer, alignment=$alignment, " +
            "position=$position, staticImagesAccessibilityData=$staticImagesAccessibilityData)"
}
