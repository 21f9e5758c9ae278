/*
 * Joins the in-app module's local store and backend calls for one SDK instance. syncMeta stores
 * the campaigns and timing settings that fetchCampaigns later loads into the CampaignCache and the
 * trigger evaluator; buildPayload, buildPayloads and fetchTestCampaign fetch display payloads;
 * uploadStats and uploadTestInAppEvents send stored data back. Every request starts from the same
 * base request and names the device as TV or mobile. Times are stored in milliseconds, with server
 * seconds multiplied by 1000.
 */
package repository

import app.core.mapper.ContextUtils
import app.core.mapper.JsonMapper
import app.core.mapper.RemoteConfigFactory
import app.exception.NetworkException
import campaign.model.InAppCampaign
import campaign.payload.CampaignPayload
import campaign.payload.CampaignsPayload
import campaign.payload.EventTriggerData
import campaign.payload.StatModel
import campaigns.Campaign
import campaigns.CampaignState
import data.local.LocalDataStore
import inapp.api.DataSyncHandler
import inapp.cache.AnalyticsTracker
import inapp.display.InAppManager
import inapp.display.InAppPreferences
import inapp.display.NortaVanRequestBuilder
import inapp.request.BatchInfo
import inapp.request.CampaignMetaRequest
import inapp.request.CampaignRequest
import inapp.request.StatsRequest
import inapp.request.SyncConfig
import inapp.request.TemplatesRequest
import inapp.request.TestInAppEventsRequest
import inapp.test.TestInAppBatch
import inapp.test.TestInAppEvent
import inapp.test.TestInAppMeta
import inapp.test.TestInAppState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import model.SdkInstance
import models.GlobalState
import models.Module
import org.json.JSONObject
import sdk.core.DeviceType
import sdk.core.SdkSuccess
import trigger.evaluator.TriggerEvaluatorRegistry
import utils.TimeUtils
import java.util.UUID

/** The in-app module's data: campaigns and state on the device, meta and payloads from the backend. */
internal class CampaignRepository(
    private val localDataStore: LocalDataStore,
    private val remoteRepository: DataSyncHandler,
    private val sdkInstance: SdkInstance,
) {
    private val tag = "InApp_9.1.1_CampaignRepository"
    /**
     * The store's context serves every base request and device check.
     */
    private val context = localDataStore.context

    /** Fetches the live campaigns and stores them; throws [NetworkException] when the call fails. */
    fun syncMeta(appId: String, appVersion: String, deviceAttributes: JsonObject, identifiers: JsonObject, meta: TestInAppMeta?) {
        // A given test meta is added in the NortaVan format; notification permission state and
        // device type go with every meta request.
        val result = remoteRepository.fetchCampaignMeta(
            CampaignMetaRequest(
                RemoteConfigFactory.getBaseRequest(context, sdkInstance), appId, appVersion, deviceAttributes, identifiers,
                meta?.let { NortaVanRequestBuilder.buildNortaVanMetaSyncPayload(it) },
                ContextUtils.hasNotificationPermission(context), deviceType()
            )
        )
        if (result !is SdkSuccess) throw NetworkException("Meta sync failed")
        val syncConfig = result.data as SyncConfig
        sdkInstance.logger.log { "$tag syncMeta() : ${syncConfig.campaigns.size} campaigns" }
        localDataStore.saveCampaigns(syncConfig.campaigns)
        localDataStore.putLong(KEY_LAST_META_SYNC, TimeUtils.currentTimeMillis())
        // An interval of 0 or less leaves the stored one in place; e.g. 3600 stores 3,600,000 ms.
        // The global delay is always overwritten, even with 0.
        if (syncConfig.syncInterval > 0) localDataStore.putLong(KEY_SYNC_INTERVAL, syncConfig.syncInterval * 1000)
        localDataStore.putLong(KEY_GLOBAL_DELAY, syncConfig.minDelay * 1000)
    }

    /** Loads the stored campaigns into the instance's cache; the triggered ones go to the trigger evaluation. */
    fun fetchCampaigns() {
        val cache = InAppManager.getCampaignCache(sdkInstance)
        // The cache is rebuilt from every stored entity, not only those just synced; a stored meta
        // that fails to parse throws out of here.
        cache.updateCache(CampaignMapper().toCampaigns(getAllCampaignEntities()))
        val evaluator = TriggerEvaluatorRegistry.getTriggerEvaluator(context, sdkInstance, Module.IN_APP)
        // Each trigger is registered as a copy parsed from its string form, so adding expiry_time
        // leaves the cached meta unchanged.
        for (campaign in cache.getTriggeredCampaigns()) {
            evaluator.updateCampaignForEvaluation(
                campaign.meta.campaignId, JSONObject(campaign.meta.trigger.toString()).put("expiry_time", campaign.meta.expiryTime)
            )
        }
        TriggerEvaluatorRegistry.getCampaignManager(context, sdkInstance)
            .removeNonActiveCampaign(context, cache.getTriggeredCampaigns().map { it.meta.campaignId })
    }

    fun clearTestCampaigns() = localDataStore.putString(KEY_TEST_META, null)

    /**
     * Reads back the JSON written by fetchTestCampaign; cid_attr was stored as a string and is
     * parsed again as a JSON element.
     */
    fun getNortaVanMeta(): TestInAppMeta? = localDataStore.getString(KEY_TEST_META)?.let {
        val json = JSONObject(it)
        TestInAppMeta(
            json.getString("campaignId"), json.getString("version"),
            Json.parseToJsonElement(json.getString("cid_attr")), json.getLong("session_start_time")
        )
    }

    fun getLastMetaSyncTime(): Long = localDataStore.getLong(KEY_LAST_META_SYNC)

    /**
     * When the stored value is 0 or less the 15-minute default applies.
     */
    fun getMetaSyncInterval(): Long = localDataStore.getLong(KEY_SYNC_INTERVAL).takeIf { it > 0 } ?: DEFAULT_SYNC_INTERVAL

    /**
     * Global delay, last show time and current time, in that order, all in milliseconds.
     */
    fun getGlobalState(): GlobalState = GlobalState(
        localDataStore.getLong(KEY_GLOBAL_DELAY), localDataStore.getLong(KEY_LAST_SHOW_TIME), TimeUtils.currentTimeMillis()
    )

    /**
     * Both the app-wide and the in-app switch of the remote config must be on.
     */
    fun isInAppEnabled(): Boolean = sdkInstance.remoteConfig.isAppEnabled && sdkInstance.remoteConfig.inAppConfig.isEnabled()

    fun buildPayload(
        campaign: Campaign, screenName: String, appContext: Set<String>?, appInfo: JSONObject,
        eventTriggerData: EventTriggerData?, deviceInfo: JSONObject,
    ): CampaignPayload? {
        val result = remoteRepository.fetchCampaignPayload(
            CampaignRequest(
                RemoteConfigFactory.getBaseRequest(context, sdkInstance), campaign.meta.campaignId, screenName,
                appContext, appInfo, deviceInfo, eventTriggerData, deviceType()
            )
        )
        sdkInstance.logger.log { "$tag buildPayload() : ${campaign.meta.campaignId} success: ${result is SdkSuccess}" }
        // A failure or data of another type gives null rather than throwing.
        return (result as? SdkSuccess)?.data as? CampaignPayload
    }

    fun buildPayloads(
        campaigns: List<Campaign>, screenName: String, appContext: Set<String>?, appInfo: JSONObject, deviceInfo: JSONObject,
    ): CampaignsPayload {
        val result = remoteRepository.fetchCampaignsPayload(
            TemplatesRequest(
                RemoteConfigFactory.getBaseRequest(context, sdkInstance), campaigns.map { it.meta.campaignId }, screenName,
                appContext, appInfo, deviceInfo, deviceType()
            )
        )
        // A failure gives an empty payload instead of null, so the result is never null.
        return (result as? SdkSuccess)?.data as? CampaignsPayload ?: CampaignsPayload(0, emptyList<Any>(), emptyList<Any>())
    }

    /** The test campaign's payload; the test session starts and its meta goes with the next meta sync. */
    fun fetchTestCampaign(campaignId: String, cidAttributes: JSONObject, version: String): CampaignPayload? {
        // A test request uses the current screen name or an empty one, no app context, empty
        // device info and no trigger data.
        val result = remoteRepository.fetchTestCampaign(
            CampaignRequest(
                RemoteConfigFactory.getBaseRequest(context, sdkInstance), campaignId, InAppPreferences.getCurrentScreenName().orEmpty(),
                null, ContextUtils.getAppInfo(context), JSONObject(), null, deviceType()
            )
        )
        // The test meta is written only after success, so a failed fetch leaves any earlier test
        // session in place; session_start_time is the moment of success.
        if (result !is SdkSuccess) return null
        localDataStore.putString(
            KEY_TEST_META, JSONObject().put("campaignId", campaignId).put("version", version)
                .put("cid_attr", cidAttributes.toString()).put("session_start_time", TimeUtils.currentTimeMillis()).toString()
        )
        return result.data as? CampaignPayload
    }

    /** Sends the test session's events; kept events of no session are dropped. */
    fun uploadTestInAppEvents(): Boolean {
        val events = AnalyticsTracker.takeEvents(sdkInstance)
        val meta = getNortaVanMeta() ?: return false
        if (events.isEmpty()) return false
        val state = TestInAppState(InAppPreferences.getCurrentScreenName(), InAppManager.getCampaignCache(sdkInstance).getAppContext().orEmpty())
        // Every event gets the same current screen, app contexts and a timestamp taken at upload
        // time, not when it happened.
        val batch = TestInAppBatch(
            meta.campaignId, meta.moeCidAttr,
            events.map { TestInAppEvent(it.name, state, TimeUtils.getCurrentTimestamp(), JsonMapper.toJsonValue(it.attributes)) },
            null
        )
        // A new random request id per upload; true only for a backend success.
        return remoteRepository.uploadTestInAppEvents(
            TestInAppEventsRequest(
                RemoteConfigFactory.getBaseRequest(context, sdkInstance),
                NortaVanRequestBuilder.buildNortaVanBatchPayload(batch), UUID.randomUUID().toString()
            )
        ) is SdkSuccess
    }

    /**
     * Each batch gets a random request id, reused as its batch id at upload.
     */
    fun saveStats(stats: JSONObject) =
        localDataStore.saveStat(StatModel(timestamp = TimeUtils.currentTimeMillis(), requestId = UUID.randomUUID().toString(), statsJson = stats))

    /** Sends each stored stats batch; a batch the backend took is deleted. */
    fun uploadStats() {
        // Uploads stop at the first failure, leaving that batch and later ones for the next call,
        // while those already sent stay deleted.
        for (stat in localDataStore.getStats()) {
            val result = remoteRepository.uploadStats(
                StatsRequest(RemoteConfigFactory.getBaseRequest(context, sdkInstance), stat, BatchInfo("stats", stat.requestId))
            )
            if (result !is SdkSuccess) return
            localDataStore.deleteStat(stat)
        }
    }

    /** The last time the HTML assets were cleaned. */
    fun getLastSyncTime(): Long = localDataStore.getLong(KEY_HTML_ASSETS_CLEAN)

    fun setLastSyncTime(time: Long) = localDataStore.putLong(KEY_HTML_ASSETS_CLEAN, time)

    fun getAllCampaignEntities(): List<InAppCampaign> = localDataStore.getAllCampaignEntities()

    fun getCampaignEntity(campaignId: String): InAppCampaign? = localDataStore.getCampaignEntity(campaignId)

    /** The last time any in-app was shown, the start of the global delay. */
    fun setLastUpdateTime(time: Long) = localDataStore.putLong(KEY_LAST_SHOW_TIME, time)

    /**
     * Returns the store's result; the cache keeps the old state until endTransaction reloads it.
     */
    fun updateState(state: CampaignState, campaignId: String): Int = localDataStore.updateState(state, campaignId)

    /** Ends a state update: the cache takes the new state. */
    fun endTransaction() = fetchCampaigns()

    /**
     * TV only when the platform check says so; every other device is MOBILE.
     */
    private fun deviceType() = if (ContextUtils.isTvPlatform(context)) DeviceType.TV else DeviceType.MOBILE

    private companion object {
        const val KEY_LAST_META_SYNC = "inapp_last_meta_sync_time"
        const val KEY_SYNC_INTERVAL = "inapp_meta_sync_interval"
        const val KEY_GLOBAL_DELAY = "inapp_global_delay"
        const val KEY_LAST_SHOW_TIME = "inapp_last_show_time"
        const val KEY_HTML_ASSETS_CLEAN = "inapp_html_assets_clean_time"
        const val KEY_TEST_META = "inapp_test_meta"
        /**
         * 15 × 60 × 1000 = 900,000 ms.
         */
        const val DEFAULT_SYNC_INTERVAL = 15 * 60 * 1000L
    }
}
