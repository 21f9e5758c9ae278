/*
 * Keeps one CampaignCache per Module and sends every read, write and listener callback for a
 * module to that module's cache. addModuleForCampaignEvaluation must run for a module before any
 * other call that names it; every other method looks the module up and throws
 * CacheMissingException when no cache was added. Each cache holds the module's campaign path map,
 * its primary and secondary event-to-campaign maps, its pending campaigns and events, its
 * path-available flag and its listener. The modules are kept in a plain mutable map, and this
 * class adds no locking of its own.
 */
package trigger.evaluator

import exceptions.CacheMissingException
import models.CampaignEvaluationListener
import models.CampaignFailureReason
import models.CampaignPathInfo
import models.Module
import models.TriggerPoint
import model.EnrichedEvent
import model.SdkInstance

/**
 * The SdkInstance is used for logging and is handed to each CampaignCache created in
 * addModuleForCampaignEvaluation.
 */
internal class CampaignCacheManager(
    private val sdkInstance: SdkInstance
) {
    /**
     * Keyed by Module, so each module has at most one cache; adding the same module again replaces
     * its entry.
     */
    private val moduleCaches =
        mutableMapOf<Module, CampaignCache>()

    /**
     * Prefixed to every log line from this class so its messages can be told apart from the
     * evaluator's.
     */
    private val logTag = "TriggerEvaluator_2.0.0_ModuleCacheManager"

    /** The ids of the modules added for evaluation. */
    fun initialisedModules() = moduleCaches.keys.map { it.name }

    /**
     * Adds campaign path for cache
     */
    fun addCacheForCampaignPath(campaignPathInfo: CampaignPathInfo) {
        // The target cache comes from the module stored in the path info itself, so no separate
        // module argument is needed.
        sdkInstance.logger.log { "$logTag addCacheForCampaignPath() : ${campaignPathInfo.campaignId}" }
        // Throws if the path's module was never registered through addModuleForCampaignEvaluation.
        val cache = moduleCaches[campaignPathInfo.module]
            ?: throw CacheMissingException()
        cache.addCacheForCampaignPath(campaignPathInfo)
    }

    /**
     * Adds campaign to local pending cache
     */
    fun addCampaignToPendingCampaigns(module: Module, campaignId: String, triggerPoint: TriggerPoint) {
        sdkInstance.logger.log { "$logTag addCampaignToPendingCampaigns() : module = $module, campaignId = $campaignId, triggerPoint = $triggerPoint" }
        val cache = moduleCaches[module]
            ?: throw CacheMissingException()
        // Keyed by campaign id, so adding the same campaign again overwrites its earlier trigger
        // point rather than keeping both.
        cache.pendingCampaigns[campaignId] = triggerPoint
    }

    /**
     * Adds event to local pending cache
     */
    fun addEventToPendingEvents(module: Module, event: EnrichedEvent) {
        sdkInstance.logger.log { "$logTag addEventToPendingEvents() : module = $module, event = $event" }
        val cache = moduleCaches[module]
            ?: throw CacheMissingException()
        // pendingEvents is exposed as a Set, so an event equal to one already pending is not
        // stored a second time.
        cache.pendingEvents.add(event)
    }

    /**
     * Creates the cache for module. The listener gets the evaluation callbacks
     */
    fun addModuleForCampaignEvaluation(module: Module, campaignEvaluationListener: CampaignEvaluationListener) {
        sdkInstance.logger.log { "$logTag addModuleForCampaignEvaluation() : module = $module" }
        // Replaces any existing cache for the module, which drops its paths, pending data and
        // previous listener.
        moduleCaches[module] = CampaignCache(sdkInstance, campaignEvaluationListener)
    }

    /**
     * Clears all cached data for module
     */
    fun deleteCache(module: Module) {
        sdkInstance.logger.log { "$logTag deleteCache() : module = $module" }
        // Unlike removePendingCache, this clears the path maps as well, but it keeps the module's
        // entry, so the module stays registered and later calls do not throw.
        val cache = moduleCaches[module] ?: throw CacheMissingException()
        cache.campaignPathInfoMap.clear()
        cache.primaryPathMap.clear()
        cache.secondaryPathMap.clear()
        cache.pendingCampaigns.clear()
        cache.pendingEvents.clear()
        // Reset to false so isEvaluationPathAvailable reports no paths until
        // updateEvaluationPathAvailableStatus sets it again.
        cache.updateEvaluationPathAvailable(false)
    }

    /**
     * @return campaign paths in cache
     */
    fun getCampaignPaths(module: Module): Map<String, CampaignPathInfo> {
        sdkInstance.logger.log { "$logTag getCampaignPath() : module = $module" }
        val cache =
            moduleCaches[module] ?: throw CacheMissingException()
        // Keyed by campaign id; the caller gets the cache's map as returned by its property.
        return cache.campaignPathInfoMap
    }

    /**
     * @return campaign path in cache
     */
    fun getCampaignPath(module: Module, campaignId: String): CampaignPathInfo? {
        sdkInstance.logger.log { "$logTag getCampaignPath() : module = $module, campaignId = $campaignId" }
        val cache =
            moduleCaches[module] ?: throw CacheMissingException()
        // Returns null when the module is registered but the campaign id has no stored path.
        return cache.campaignPathInfoMap[campaignId]
    }

    /**
     * @return campaigns which need to be evaluated with given event as primary event
     */
    fun getCampaignsForPrimaryEvent(module: Module, eventName: String): Set<String> {
        sdkInstance.logger.log { "$logTag getCampaignsForPrimaryEvent() : module = $module, event = $eventName" }
        val cache = moduleCaches[module] ?: throw CacheMissingException()
        // An event name with no entry yields an empty set, so callers never handle null; for
        // example, a name that starts no campaign's primary path returns an empty set.
        return cache.primaryPathMap[eventName] ?: emptySet()
    }

    /**
     * @return campaigns which need to be evaluated with given event as secondary event
     */
    fun getCampaignsForSecondaryEvent(module: Module, eventName: String): Set<String> {
        sdkInstance.logger.log { "$logTag getCampaignsForSecondaryEvent() : module = $module, event = $eventName" }
        val cache = moduleCaches[module] ?: throw CacheMissingException()
        // Same lookup as the primary case, but against the map of events that continue a
        // campaign's secondary path.
        return cache.secondaryPathMap[eventName] ?: emptySet()
    }

    /**
     * @return campaigns which have pending conditions
     */
    fun getPendingCampaigns(module: Module): Map<String, TriggerPoint> {
        sdkInstance.logger.log { "$logTag getPendingCampaigns() : module = $module" }
        val cache = moduleCaches[module] ?: throw CacheMissingException()
        return cache.pendingCampaigns
    }

    /**
     * @return events which have pending conditions
     */
    fun getPendingEvents(module: Module): Set<EnrichedEvent> {
        // Unlike the other methods, the module is not included in this log line.
        sdkInstance.logger.log { "$logTag getPendingEvents() :" }
        val cache = moduleCaches[module] ?: throw CacheMissingException()
        return cache.pendingEvents
    }

    /**
     * checks if campaign path are available to evaluate event
     */
    fun isEvaluationPathAvailable(module: Module): Boolean {
        sdkInstance.logger.log { "$logTag isEvaluationPathAvailable() : module = $module" }
        val cache = moduleCaches[module] ?: throw CacheMissingException()
        return cache.isEvaluationPathAvailable()
    }

    /**
     * Calls callback to inform listener about campaign evaluation failure
     */
    fun notifyCampaignEvaluationFailed(
        module: Module,
        failureReason: CampaignFailureReason,
        campaignIds: Set<String>
    ) {
        sdkInstance.logger.log { "$logTag notifyCampaignEvaluationFailed() : module = $module, failureReason = $failureReason, campaignIds = $campaignIds" }
        val cache = moduleCaches[module] ?: throw CacheMissingException()
        // Goes to the listener given when the module was added, so each module's callbacks reach
        // only its own listener.
        cache.campaignEvaluationListener.onCampaignEvaluationFailed(
            failureReason,
            campaignIds
        )
    }

    /**
     * Calls callback to inform listener about campaign evaluation success
     */
    fun notifyCampaignEvaluationSuccess(
        module: Module,
        campaignIds: Map<String, CampaignPathInfo>
    ) {
        sdkInstance.logger.log { "$logTag notifyCampaignEvaluationSuccess() : module = $module, campaignIds = $campaignIds" }
        val cache = moduleCaches[module] ?: throw CacheMissingException()
        cache.campaignEvaluationListener.onCampaignEvaluationSuccess(campaignIds)
    }

    /**
     * Calls callback to inform listener about trigger evaluation failure
     */
    fun notifyTriggerEvaluationFailed(module: Module, campaignIds: Map<String, CampaignPathInfo>) {
        sdkInstance.logger.log { "$logTag notifyTriggerEvaluationFailed() : module = $module, campaignIds = $campaignIds" }
        val cache = moduleCaches[module] ?: throw CacheMissingException()
        cache.campaignEvaluationListener.onTriggerEvaluationFailed(campaignIds)
    }

    /**
     * removes campaign from cache
     */
    fun removeCampaignFromCache(module: Module, campaignId: String) {
        sdkInstance.logger.log { "$logTag removeCampaignFromCache() : module = $module, campaignId = $campaignId" }
        val cache = moduleCaches[module] ?: throw CacheMissingException()
        // The cache itself decides which of its maps lose the campaign.
        cache.removeCampaignFromCache(campaignId)
    }

    /**
     * removes pending cache
     */
    fun removePendingCache(module: Module) {
        sdkInstance.logger.log { "$logTag removePendingCache() : module = $module" }
        val cache = moduleCaches[module] ?: throw CacheMissingException()
        // Only the pending campaigns and events are cleared; the campaign paths and the
        // path-available flag are kept.
        cache.pendingCampaigns.clear()
        cache.pendingEvents.clear()
    }

    /**
     * updates campaign path available status for module
     */
    fun updateEvaluationPathAvailableStatus(module: Module, pathAvailable: Boolean) {
        sdkInstance.logger.log { "$logTag updateEvaluationPathAvailableStatus() : module = $module, isPathAvailable = $pathAvailable" }
        val cache =
            moduleCaches[module] ?: throw CacheMissingException()
        // Lets callers mark paths as present or absent without touching the stored paths
        // themselves.
        cache.updateEvaluationPathAvailable(pathAvailable)
    }
}
