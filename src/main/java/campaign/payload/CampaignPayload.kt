/*
 * Holds the fields that every campaign payload shares, and prints them in toString. A subclass can
 * take all of them from an existing payload through the copy constructor.
 */
package campaign.payload

import app.campaign.CampaignContext
import campaigns.ScreenOrientation

/**
 * What every campaign payload carries. [templateType] is "HTML", "NATIVE" or "SELF_HANDLED";
 * [inAppType] is the layout: "POP_UP", "FULL_SCREEN" or "NON_INTRUSIVE".
 */
open class CampaignPayload(
    val campaignId: String,
    val campaignName: String,
    val templateType: String,
    val inAppType: String,
    val dismissInterval: Long,
    val campaignContext: CampaignContext,
    val supportedOrientations: Set<ScreenOrientation>,
) {
    /**
     * The copy reuses the same CampaignContext and orientation set objects rather than duplicating
     * them.
     */
    constructor(payload: CampaignPayload) : this(
        payload.campaignId, payload.campaignName, payload.templateType, payload.inAppType,
        payload.dismissInterval, payload.campaignContext, payload.supportedOrientations
    )

    /**
     * Quotes the string fields and prints the context and the orientations through their own
     * toString.
     */
    override fun toString(): String =
        "CampaignPayload(campaignId='$campaignId', campaignName='$campaignName', templateType='$templateType', " +
            "inAppType='$inAppType', dismissInterval=$dismissInterval, campaignContext=$campaignContext, " +
            "supportedOrientations=$supportedOrientations)"
}
