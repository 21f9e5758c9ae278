package meta

import app.core.mapper.JsonActionBuilder

/** What a report-add request says about where its batch comes from. */
class ReportAddMeta(private val uniqueId: String, private val appVersion: String, private val sdkVersion: String) {
    fun getDefaultParams() = JsonActionBuilder()
        .putString("unique_id", uniqueId)
        .putString("app_version", appVersion)
        .putString("sdk_version", sdkVersion)
        .putString("os", "ANDROID")
}
