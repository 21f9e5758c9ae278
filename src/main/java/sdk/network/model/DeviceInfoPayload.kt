/*
 * Groups device info JSON, SDK metadata and query parameters into one payload object.
 */
package sdk.network.model

import org.json.JSONObject
import sdk.SdkMeta

class DeviceInfoPayload(
    val deviceInfo: JSONObject, val sdkMeta: SdkMeta,
    val queryParams: JSONObject
)
