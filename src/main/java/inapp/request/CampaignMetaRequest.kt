/*
 * Request data for the campaign meta sync: app package and version, device and identifier
 * attributes, optional test meta, push opt-in and device type.
 */
package inapp.request

import kotlinx.serialization.json.JsonObject
import sdk.core.DeviceType
import sdk.network.model.BaseRequest

internal class CampaignMetaRequest(
    baseRequest: BaseRequest,
    val packageName: String,
    val appVersion: String,
    val deviceAttributes: JsonObject,
    val identifierAttributes: JsonObject,
    val testInAppMeta: JsonObject?,
    val pushOptInStatus: Boolean,
    val deviceType: DeviceType,
    val inappVersion: String = "9.1.1",
) : BaseRequest(baseRequest)
