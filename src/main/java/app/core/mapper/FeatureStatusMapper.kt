/*
 * Maps feature flags to and from JSON. Android id tracking reads as false when its key is missing,
 * and isSdkEnabled reads as true, even when reading fails.
 */
package app.core.mapper

import sdk.logging.Logger

import model.FeatureStatus

import org.json.JSONObject

internal fun readAndroidIdTracking(json: JSONObject): Boolean {
    return json.optBoolean(
        /* name = */ "isAndroidIdTrackingEnabled", /* fallback = */
        false
    )
}

/**
 * Written under the same key that readAndroidIdTracking reads, so a round trip keeps the value.
 */
internal fun androidIdTrackingToJson(isAndroidIdTrackingEnabled: Boolean): JSONObject {
    return JsonBuilder()
        .putBoolean("isAndroidIdTrackingEnabled", isAndroidIdTrackingEnabled)
        .build()
}

internal fun JSONObject.parseFeatureStatus(): FeatureStatus {
    return try {
        FeatureStatus(
            isSdkEnabled = optBoolean("isSdkEnabled", true)
        )
    } catch (t: Throwable) {
        Logger.log(
            level = 1,
            message = { "Core_Mapper fromJson() : " },
            throwable = t
        )
        FeatureStatus(isSdkEnabled = true)
    }
}

internal fun FeatureStatus.toJson(): JSONObject {
    val jsonObject = JSONObject()
    try {
        // A failed put is logged, and the object comes back without the key rather than the call
        // throwing.
        jsonObject.put("isSdkEnabled", isSdkEnabled)
    } catch (e: Throwable) {
        Logger.log(
            level = 1,
            message = { "Core_Mapper featureStatusToJson() : " },
            throwable = e
        )
    }
    return jsonObject
}
