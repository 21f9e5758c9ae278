package campaigns

import campaign.payload.TemplateType
import org.json.JSONObject
import position.InAppPosition
import rules.DisplayRules
import types.CampaignCategory

/**
 * A campaign's meta. [templateTypeName] is "HTML", "NATIVE" or "SELF_HANDLED"; [displayType] is the
 * layout ("POP_UP", "FULL_SCREEN", "NON_INTRUSIVE"); [trigger] is the trigger path of an
 * event-triggered campaign.
 */
data class CampaignMeta(
    val campaignId: String,
    val campaignName: String,
    val expiryTime: Long,
    val templateType: TemplateType,
    val templateTypeName: String,
    val displayType: String,
    val position: InAppPosition?,
    val category: CampaignCategory,
    val supportedOrientations: Set<ScreenOrientation>,
    val displayControl: DisplayControl,
    val deliveryControl: DeliveryControl,
    val trigger: JSONObject?,
)

/** Where a campaign may show, and the delay in seconds before it shows. */
data class DisplayControl(val rules: DisplayRules, val delay: Long)

data class DeliveryControl(val priority: Long, val frequencyCapping: FrequencyCapping)

/** maxCount 0 means no limit; minimumDelay in milliseconds between two shows. */
data class FrequencyCapping(val ignoreGlobalDelay: Boolean, val maxCount: Int, val minimumDelay: Long)
