/*
 * Builds the SDK's backend requests as POSTs under the configured base URL. Each path ends in an
 * app id, and each request carries the App-Id header added by RemoteConfigFactory. Config and
 * delete-user bodies send only the unique id. Remote logs send it with the log list, and report
 * add merges query params into the batch JSON and adds a REQUEST-ID header.
 */
package api

import android.net.Uri
import app.core.mapper.RemoteConfigFactory
import model.RemoteConfig
import model.SdkInstance
import org.json.JSONArray
import org.json.JSONObject
import sdk.network.core.HttpMethod
import sdk.network.core.NetworkRequest
import sdk.network.model.RemoteLogsRequest
import sdk.network.model.ReportAddRequest

/** Builds the core's requests to the backend: config, report add, delete user and remote logs. */
class RequestFactory(private val sdkInstance: SdkInstance, private val remoteConfig: RemoteConfig) {

    /**
     * Segments are appended as already encoded, so nothing is escaped. For example,
     * uri("v3/sdkconfig", id) gives the base path followed by v3/sdkconfig and then the id.
     */
    private fun uri(vararg path: String): Uri = RemoteConfigFactory.baseUriBuilder(sdkInstance)
        .apply { path.forEach { appendEncodedPath(it) } }.build()

    private fun post(uri: Uri, body: JSONObject) =
        RemoteConfigFactory.requestBuilder(uri, HttpMethod.POST, sdkInstance).body(body)

    fun configRequest(uniqueId: String): NetworkRequest =
        post(uri("v3/sdkconfig", sdkInstance.initConfig.appId), JSONObject().put("unique_id", uniqueId)).build()

    internal fun reportAddRequest(request: ReportAddRequest): NetworkRequest {
        // Parsing the batch's string form gives a separate JSONObject, so putting "query_params"
        // leaves batchData itself unchanged.
        val body = JSONObject(request.reportAddPayload.batchData.toString())
            .put("query_params", request.defaultParams.build())
        return post(uri("v2/sdk/report", request.appId), body)
            .header("REQUEST-ID", request.requestId).build()
    }

    fun deleteUserRequest(uniqueId: String): NetworkRequest =
        post(uri("v1/sdk/user/delete", sdkInstance.initConfig.appId), JSONObject().put("unique_id", uniqueId)).build()

    fun remoteLogsRequest(request: RemoteLogsRequest): NetworkRequest =
        post(
            uri("v1/sdk/remote-logs", request.appId),
            JSONObject().put("unique_id", request.uniqueId).put("logs", JSONArray(request.remoteLogs))
        ).build()
}
