/*
 * Request for the payloads of several campaign ids on one screen, with the app context, app info
 * and device info.
 */
package inapp.request

import org.json.JSONObject
import sdk.core.DeviceType
import sdk.network.model.BaseRequest

internal class TemplatesRequest(
    baseRequest: BaseRequest,
    val campaignIds: List<String>,
    val screenName: String,
    val appContext: Set<String>?,
    val appInfo: JSONObject,
    val deviceInfo: JSONObject,
    val deviceType: DeviceType,
) : BaseRequest(baseRequest)
