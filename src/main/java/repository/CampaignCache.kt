/*
 * Holds the instance's campaigns in memory, split by updateCache into triggered, self-handled,
 * general and per-position nudge lists, each by descending priority. The plain lists are replaced
 * whole on each update, so a caller keeps the snapshot it got; the nudge maps are cleared and
 * refilled in place. removeNudgeCampaign and restoreNudgeCampaign move a nudge between its
 * position list and removedNudges, and an updateCache in between clears both. The remaining fields
 * are holders read and written by the display code.
 */
package repository

import campaigns.Campaign
import listeners.SelfHandledListener
import model.SdkInstance
import position.InAppPosition
import java.util.concurrent.ConcurrentHashMap

/** The instance's live campaigns in memory, grouped the way the display asks for them. */
internal class CampaignCache(private val sdkInstance: SdkInstance) {

    private var generalCampaigns = listOf<Campaign>()
    private var selfHandledCampaigns = listOf<Campaign>()
    private var triggeredCampaigns = listOf<Campaign>()
    /**
     * Per position, highest priority first; filled by updateCache and changed in place by remove
     * and restore.
     */
    private val nudgeCampaigns = ConcurrentHashMap<InAppPosition, MutableList<Campaign>>()
    /**
     * Nudges taken out by removeNudgeCampaign, by id, kept until restored or until the next
     * updateCache.
     */
    private val removedNudges = ConcurrentHashMap<String, Campaign>()
    private val delayedCampaigns = ConcurrentHashMap<String, Any>()
    private val visibleNudges = ConcurrentHashMap<String, MutableSet<String>>()
    private var listener: SelfHandledListener? = null
    /**
     * Null means no contexts were set; CampaignRepository.uploadTestInAppEvents reads null as
     * empty.
     */
    private var appContext: Set<String>? = null
    private var isViewCreationFailed = false

    /** Highest priority first; triggered campaigns go to the trigger evaluation instead. */
    fun updateCache(campaigns: List<Campaign>) {
        // The sort is stable, so equal priorities keep their incoming order; e.g. priorities 1, 3,
        // 3 give 3, 3, 1.
        val sorted = campaigns.sortedByDescending { it.meta.deliveryControl.priority }
        // A campaign with a trigger goes only to this list, whatever its template or display type.
        triggeredCampaigns = sorted.filter { it.meta.trigger != null }
        val untriggered = sorted.filter { it.meta.trigger == null }
        selfHandledCampaigns = untriggered.filter { it.meta.templateTypeName == "SELF_HANDLED" }
        val others = untriggered.filter { it.meta.templateTypeName != "SELF_HANDLED" }
        // General means neither triggered, nor SELF_HANDLED, nor NON_INTRUSIVE.
        generalCampaigns = others.filter { it.meta.displayType != "NON_INTRUSIVE" }
        nudgeCampaigns.clear()
        removedNudges.clear()
        // A NON_INTRUSIVE campaign without a position lands in no list.
        others.filter { it.meta.displayType == "NON_INTRUSIVE" && it.meta.position != null }
            .forEach { nudgeCampaigns.getOrPut(it.meta.position!!) { mutableListOf() }.add(it) }
        sdkInstance.logger.log { "InApp_9.1.1_CampaignCache updateCache() : ${sorted.map { it.meta.campaignId }}" }
    }

    fun getGeneralCampaigns(): List<Campaign> = generalCampaigns

    fun getSelfHandledCampaigns(): List<Campaign> = selfHandledCampaigns

    /** A new session shows what an app open shows. */
    fun getSessionChangeCampaigns(): List<Campaign> = generalCampaigns

    fun getTriggeredCampaigns(): List<Campaign> = triggeredCampaigns

    fun getNudgeCampaigns(): Map<InAppPosition, List<Campaign>> = nudgeCampaigns

    fun removeNudgeCampaign(campaignId: String) {
        // Removed from every position list that holds it, and kept by id so restoreNudgeCampaign
        // can put it back.
        nudgeCampaigns.values.forEach { list ->
            list.find { it.meta.campaignId == campaignId }?.let { list.remove(it); removedNudges[campaignId] = it }
        }
    }

    fun restoreNudgeCampaign(campaignId: String) {
        val campaign = removedNudges.remove(campaignId) ?: return
        // Re-added and that list re-sorted by priority; the !! holds because only campaigns with a
        // position enter nudge lists. An id not removed, or removed before the last updateCache,
        // changes nothing.
        nudgeCampaigns.getOrPut(campaign.meta.position!!) { mutableListOf() }
            .apply { add(campaign); sortByDescending { it.meta.deliveryControl.priority } }
    }

    /**
     * Returns the live map, so callers change the cache's state directly, as with
     * getDelayedCampaigns.
     */
    fun getVisibleNudges(): MutableMap<String, MutableSet<String>> = visibleNudges

    fun getListener(): SelfHandledListener? = listener

    fun setListener(listener: SelfHandledListener?) {
        this.listener = listener
    }

    /** The app's current contexts, matched against the campaigns' context rules. */
    fun getAppContext(): Set<String>? = appContext

    fun setAppContext(contexts: Set<String>?) {
        appContext = contexts
    }

    fun getDelayedCampaigns(): MutableMap<String, Any> = delayedCampaigns

    fun setViewCreationFailed(failed: Boolean) {
        isViewCreationFailed = failed
    }
}
