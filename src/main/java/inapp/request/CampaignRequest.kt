package inapp.request

import campaign.payload.EventTriggerData
import sdk.core.DeviceType
import sdk.network.model.BaseRequest

internal class CampaignRequest(
    baseRequest: BaseRequest,
    val campaignId: String,
    val screenName: String,
    val appContext: Set<String>?,
    val eventTriggerData: EventTriggerData?,
    val deviceType: DeviceType,
) : BaseRequest(baseRequest)
