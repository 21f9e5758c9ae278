package meta

import app.core.mapper.JsonBuilder

/** What a report-add request says about where its batch comes from. */
class ReportAddMeta(private val uniqueId: String, private val appVersion: String, private val sdkVersion: String) {
    fun getDefaultParams() = JsonBuilder()
        .putString("unique_id", uniqueId)
        .putString("app_version", appVersion)
        .putString("sdk_version", sdkVersion)
        .putString("os", "ANDROID")
}
