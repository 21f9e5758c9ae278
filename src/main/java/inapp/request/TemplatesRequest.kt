package inapp.request

import sdk.core.DeviceType
import sdk.network.model.BaseRequest

internal class TemplatesRequest(
    baseRequest: BaseRequest,
    val campaignIds: List<String>,
    val screenName: String,
    val appContext: Set<String>?,
    val deviceType: DeviceType,
) : BaseRequest(baseRequest)
