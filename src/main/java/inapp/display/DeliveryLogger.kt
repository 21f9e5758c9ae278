package inapp.display

import android.content.Context
import campaigns.Campaign
import model.SdkInstance
import org.json.JSONArray
import org.json.JSONObject
import types.EvaluationResult
import utils.TimeUtils

/**
 * Records why campaigns were or were not shown, as {campaign id: {reason: [times]}}, until the
 * records are stored as a stats batch for upload.
 */
internal class DeliveryLogger(private val sdkInstance: SdkInstance) {

    private var stats = JSONObject()

    fun trackCampaignsForEvaluation(campaigns: List<Campaign>) {
        val time = TimeUtils.getCurrentTimestamp()
        campaigns.forEach { updateStatForCampaign(it, "EVALUATED", time) }
    }

    fun logEvaluationFailure(campaign: Campaign, result: EvaluationResult) =
        updateStatForCampaign(campaign, result.name, TimeUtils.getCurrentTimestamp())

    fun updateStatForCampaign(campaign: Campaign, reason: String, time: String?) =
        updateStatForCampaign(campaign.meta.campaignId, reason, time)

    @Synchronized
    fun updateStatForCampaign(campaignId: String, reason: String, time: String?) {
        val campaignStats = stats.optJSONObject(campaignId)
            ?: JSONObject().also { stats.put(campaignId, it) }
        val times = campaignStats.optJSONArray(reason) ?: JSONArray().also { campaignStats.put(reason, it) }
        times.put(time)
    }

    /** Stores what was recorded as one stats batch and starts over. */
    @Synchronized
    fun writeStatsToStorage(context: Context) {
        if (stats.length() == 0) return
        sdkInstance.logger.log { "InApp_9.1.1_DeliveryLogger writeStatsToStorage() : $stats" }
        InAppManager.getRepository(context, sdkInstance).saveStats(stats)
        stats = JSONObject()
    }
}
