/*
 * Holds the in-memory index of trigger campaign paths and evaluation state for one SDK instance.
 * addCacheForCampaignPath walks a campaign's node tree, files the campaign id under each node id
 * in the primary or secondary map by path type, and stores the full path info by campaign id;
 * removeCampaignFromCache undoes both. The other public collections are changed directly by
 * callers, and CampaignManager clears several of them.
 */
package trigger.evaluator

import model.EnrichedEvent
import model.SdkInstance
import models.CampaignEvaluationListener
import models.CampaignPathInfo
import models.TriggerPoint
import model.CampaignPathNode
import model.PathType
import java.util.Stack

internal class CampaignCache(
    private val sdkInstance: SdkInstance,
    val campaignEvaluationListener: CampaignEvaluationListener
) {
    private val cacheTag = "TriggerEvaluator_2.0.0_CampaignModuleCache"
    /**
     * Linked maps and sets keep iteration in the order entries were first added.
     */
    val evaluatedCampaigns: MutableMap<String, Any> = LinkedHashMap()
    val pendingCampaignIds: HashSet<String> = LinkedHashSet()
    /**
     * Node id to ids of campaigns using that node; e.g. campaign c1 with primary node a and
     * secondary child b gives primaryPathMap[a]={c1} and secondaryPathMap[b]={c1}.
     */
    val primaryPathMap: MutableMap<String, MutableSet<String>> = LinkedHashMap()
    val secondaryPathMap: MutableMap<String, MutableSet<String>> = LinkedHashMap()
    val campaignPathInfoMap: MutableMap<String, CampaignPathInfo> = LinkedHashMap()
    var dirty = false
    val pendingCampaigns: MutableMap<String, TriggerPoint> = LinkedHashMap()
    val pendingEvents: MutableSet<EnrichedEvent> = LinkedHashSet()
    private var evaluationPathAvailable = false

    fun isEvaluationPathAvailable() = evaluationPathAvailable

    fun updateEvaluationPathAvailable(available: Boolean) {
        evaluationPathAvailable = available
    }

    fun addCacheForCampaignPath(campaignPathInfo: CampaignPathInfo) {
        sdkInstance.logger.log(
            message = { "$cacheTag addCacheForCampaignPath() : ${campaignPathInfo.campaignId}" })

        // walk every node of the path tree and index the campaign by node id
        val stack = Stack<CampaignPathNode>()
        stack.addAll(campaignPathInfo.nodes)

        while (stack.isNotEmpty()) {
            val campaignNode = stack.pop()
            when (campaignNode.pathType) {
                PathType.PRIMARY -> {
                    val cache = primaryPathMap[campaignNode.id] ?: LinkedHashSet()
                    cache.add(campaignPathInfo.campaignId)
                    primaryPathMap[campaignNode.id] = cache
                }

                PathType.SECONDARY -> {
                    val cache = secondaryPathMap[campaignNode.id] ?: LinkedHashSet()
                    cache.add(campaignPathInfo.campaignId)
                    secondaryPathMap[campaignNode.id] = cache
                }

                else -> {

                }
            }
            // Children are pushed whatever their parent's type, so subtrees below skipped nodes
            // are still indexed.
            stack.addAll(campaignNode.child)
        }
        // Replaces earlier info stored for the same campaign id.
        campaignPathInfoMap[campaignPathInfo.campaignId] = campaignPathInfo
    }

    fun removeCampaignFromCache(campaignId: String) {
        sdkInstance.logger.log(
            message = { "$cacheTag removeCampaignFromCache() : $campaignId" })

        // Emptied sets stay in the maps under their node ids.
        for (values in primaryPathMap.values) {
            values.remove(campaignId)
        }
        for (values in secondaryPathMap.values) {
            values.remove(campaignId)
        }
        campaignPathInfoMap.remove(campaignId)
    }
}
