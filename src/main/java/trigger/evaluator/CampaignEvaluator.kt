package trigger.evaluator

import android.content.Context
import exceptions.CacheMissingException
import model.CampaignPathNode
import model.EnrichedEvent
import model.SdkInstance
import models.CampaignFailureReason
import models.CampaignPathInfo
import models.CampaignStatus
import models.Module
import models.TriggerEvent
import models.TriggerPoint
import utils.TimeUtils
import java.util.Stack

/**
 * Walks campaign paths: evaluates tracked events against the paths in [campaignCache] and tells
 * each campaign's module the results through the cache manager.
 */
internal class CampaignEvaluator(
    private val sdkInstance: SdkInstance,
    private val campaignCache: CampaignCache? = null
) {
    private val tag = "TriggerEvaluator_2.0.0_CampaignEvaluator"

    /** True when the trigger point's node is a node of the path with nothing after it. */
    fun evaluateTriggerPoint(triggerPoint: TriggerPoint, campaignPath: List<CampaignPathNode>): Boolean {
        val stack = Stack<CampaignPathNode>()
        stack.addAll(campaignPath)
        while (stack.isNotEmpty()) {
            val node = stack.pop()
            if (node === triggerPoint.node) return node.child.isEmpty()
            stack.addAll(node.child)
        }
        return false
    }

    /**
     * A campaign waiting for its secondary event is matched against its secondary nodes, any other
     * against its primary nodes. A primary match with secondary nodes left makes the campaign wait.
     * @return the campaigns whose path the event completed, each with [tracked] as its trigger event
     */
    fun evaluateEvent(context: Context, event: TriggerEvent, tracked: EnrichedEvent): Map<String, CampaignPathInfo> {
        val cache = campaignCache ?: return emptyMap()
        sdkInstance.logger.log { "$tag evaluateEvent() : ${event.eventName}" }
        val triggerEvaluator = TriggerEvaluator(sdkInstance)
        val completed = LinkedHashMap<String, CampaignPathInfo>()
        val notMatched = LinkedHashMap<String, CampaignPathInfo>()
        val failed = LinkedHashMap<Pair<Module, CampaignFailureReason>, MutableSet<String>>()
        val campaignIds = cache.secondaryPathMap[event.eventName].orEmpty() + cache.primaryPathMap[event.eventName].orEmpty()
        for (campaignId in campaignIds) {
            val campaignPathInfo = cache.campaignPathInfoMap[campaignId] ?: continue
            val waiting = campaignId in cache.pendingCampaignIds
            val nodes = (if (waiting) campaignPathInfo.nodes.flatMap { it.child } else campaignPathInfo.nodes)
                .filter { it.id == event.eventName }
            if (nodes.isEmpty()) continue
            val node = nodes.firstOrNull { triggerEvaluator.evaluateEnrichedEvent(event, it.id, it.attributes) }
            if (node == null) {
                notMatched[campaignId] = campaignPathInfo
                continue
            }
            when (val status = triggerEvaluator.evaluateCampaign(TriggerPoint(node), campaignPathInfo)) {
                CampaignStatus.SUCCESS -> completed[campaignId] = campaignPathInfo.also { it.triggerEvent = tracked }
                CampaignStatus.PATH_NOT_COMPLETED -> {
                    campaignPathInfo.secondaryPathStartTime = TimeUtils.currentMillis()
                    cache.pendingCampaignIds.add(campaignId)
                    continue
                }
                else -> failed.getOrPut(campaignPathInfo.module to CampaignFailureReason.valueOf(status.name)) {
                    LinkedHashSet()
                }.add(campaignId)
            }
            cache.pendingCampaignIds.remove(campaignId)
        }
        val cacheManager = TriggerEvaluatorRegistry.getCacheManager(sdkInstance)
        for ((module, campaigns) in completed.values.groupBy { it.module }) {
            notify(module) { cacheManager.notifyCampaignEvaluationSuccess(module, campaigns.associateBy { it.campaignId }) }
        }
        for ((module, campaigns) in notMatched.values.groupBy { it.module }) {
            notify(module) { cacheManager.notifyTriggerEvaluationFailed(module, campaigns.associateBy { it.campaignId }) }
        }
        for ((key, ids) in failed) {
            notify(key.first) { cacheManager.notifyCampaignEvaluationFailed(key.first, key.second, ids) }
        }
        return completed
    }

    private fun notify(module: Module, block: () -> Unit) {
        try {
            block()
        } catch (e: CacheMissingException) {
            sdkInstance.logger.log(1, e) { "$tag notify() : $module was not added for evaluation" }
        }
    }
}
