/*
 * Request for one campaign's payload on a given screen, with app and device info, an optional app
 * context and optional event trigger data.
 */
package inapp.request

import campaign.payload.EventTriggerData
import org.json.JSONObject
import sdk.core.DeviceType
import sdk.network.model.BaseRequest

internal class CampaignRequest(
    baseRequest: BaseRequest,
    val campaignId: String,
    val screenName: String,
    val appContext: Set<String>?,
    val appInfo: JSONObject,
    val deviceInfo: JSONObject,
    val eventTriggerData: EventTriggerData?,
    val deviceType: DeviceType,
) : BaseRequest(baseRequest)
