/*
 * Each method sends one in-app request through the ApiManager and turns the raw response into an
 * SdkResult with the InAppParser built for the same instance. The calls share no state beyond
 * these two collaborators, so they can be made in any order.
 */
package inapp.api

import inapp.request.CampaignMetaRequest
import inapp.request.CampaignRequest
import inapp.request.StatsRequest
import inapp.request.TemplatesRequest
import inapp.request.TestInAppEventsRequest
import model.SdkInstance
import sdk.core.SdkResult

/** The backend side of the in-app repository: each call goes through [ApiManager] and [InAppParser]. */
internal class DataSyncHandler(sdkInstance: SdkInstance, private val apiManager: ApiManager) {

    /**
     * The parser is built once from the constructor's instance, which is not kept as a field.
     */
    private val parser = InAppParser(sdkInstance)

    fun fetchCampaignMeta(request: CampaignMetaRequest): SdkResult =
        parser.parseSyncConfigResponse(apiManager.fetchCampaignMeta(request))

    fun fetchCampaignPayload(request: CampaignRequest): SdkResult =
        parser.parseCampaignResponse(apiManager.fetchCampaignPayload(request))

    fun fetchCampaignsPayload(request: TemplatesRequest): SdkResult =
        parser.parseCampaignListResponse(apiManager.fetchCampaignsPayload(request))

    /**
     * The test campaign response goes through parseInAppResponse rather than the parser used for
     * live campaign payloads.
     */
    fun fetchTestCampaign(request: CampaignRequest): SdkResult =
        parser.parseInAppResponse(apiManager.fetchTestCampaign(request))

    fun uploadStats(request: StatsRequest): SdkResult = parser.parseBooleanResponse(apiManager.uploadStats(request))

    /**
     * Test events are sent through uploadNortaVanEvents, and only the boolean outcome is parsed,
     * as for stats.
     */
    fun uploadTestInAppEvents(request: TestInAppEventsRequest): SdkResult =
        parser.parseBooleanResponse(apiManager.uploadNortaVanEvents(request))
}
