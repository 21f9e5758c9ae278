/*
 * Turns each in-app request type into the body the backend receives. The methods keep no state.
 * The test campaign body is the live campaign body, and the test events body is a plain string.
 */
package inapp.api

import inapp.request.CampaignMetaRequest
import inapp.request.CampaignRequest
import inapp.request.StatsRequest
import inapp.request.TemplatesRequest
import inapp.request.TestInAppEventsRequest
import org.json.JSONArray
import org.json.JSONObject

/** Builds the JSON bodies of the in-app requests. */
internal class RequestBodyBuilder {

    /**
     * Device attributes and identifiers are rebuilt by parsing their toString(), so these objects
     * must print as JSON objects. When testInAppMeta is null, org.json's put removes the key, so
     * test_data is left out.
     */
    fun metaRequestJson(request: CampaignMetaRequest): JSONObject = JSONObject()
        .put("package", request.packageName)
        .put("app_version", request.appVersion)
        .put("device_attributes", JSONObject(request.deviceAttributes.toString()))
        .put("identifiers", JSONObject(request.identifierAttributes.toString()))
        .put("test_data", request.testInAppMeta?.let { JSONObject(it.toString()) })

    /**
     * A null appContext becomes an empty contexts array. Without trigger data, the event key is
     * left out because its value is null.
     */
    fun campaignRequestJson(request: CampaignRequest): JSONObject = JSONObject()
        .put("screen_name", request.screenName)
        .put("contexts", JSONArray(request.appContext.orEmpty()))
        .put("app_info", request.appInfo)
        .put("device_info", request.deviceInfo)
        .put("event", request.eventTriggerData?.let {
            JSONObject().put("name", it.eventName).put("trigger_time", it.triggerTime).put("request_time", it.requestTime)
        })

    fun templatesRequestJson(request: TemplatesRequest): JSONObject = JSONObject()
        .put("campaign_ids", JSONArray(request.campaignIds))
        .put("screen_name", request.screenName)
        .put("contexts", JSONArray(request.appContext.orEmpty()))
        .put("app_info", request.appInfo)
        .put("device_info", request.deviceInfo)

    /**
     * A test campaign asks for the same fields as a live campaign.
     */
    fun testCampaignRequestJson(request: CampaignRequest): JSONObject = campaignRequestJson(request)

    fun statsRequestJson(request: StatsRequest): JSONObject =
        JSONObject().put("stats", request.stat.statsJson).put("request_id", request.stat.requestId)

    /**
     * Returns the batch's own string form instead of a JSONObject.
     */
    fun testEventsRequestJson(request: TestInAppEventsRequest): String = request.batch.toString()
}
