package models

import model.CampaignPathNode
import model.EnrichedEvent
import org.json.JSONObject

/** A module whose campaigns are evaluated; its name is the id stored with its campaign paths. */
enum class Module { IN_APP, PUSH }

/**
 * A campaign's trigger path: [nodes] are its primary nodes, whose children are its secondary nodes.
 * [trigger] is the payload the path was parsed from, as it is stored.
 */
class CampaignPathInfo(
    val campaignId: String,
    val module: Module,
    val trigger: JSONObject,
    val nodes: List<CampaignPathNode>,
    val expiryTimeInMillis: Long,
    val secondaryPathDuration: Long
) {
    /** When the primary event matched; -1 until then. */
    var secondaryPathStartTime = -1L

    /** The event names of the secondary nodes, once the path builder has built them. */
    val secondaryPath: MutableSet<String> = LinkedHashSet()

    /** The tracked event that last completed the path. */
    lateinit var triggerEvent: EnrichedEvent

    val secondaryNodeFound: Boolean get() = nodes.any { it.child.isNotEmpty() }
}

class TriggerEvent(
    val eventName: String,
    val attributes: JSONObject,
    val contextData: JSONObject?,
    val triggerType: String?
)

/** The path node an event reached. */
class TriggerPoint(val node: CampaignPathNode)

enum class CampaignStatus { SUCCESS, PATH_NOT_COMPLETED, CAMPAIGN_EXPIRED, SECONDARY_PATH_EXPIRED }

enum class CampaignFailureReason { CAMPAIGN_EXPIRED, SECONDARY_PATH_EXPIRED }

/** A module's callbacks for the evaluation of its campaigns. */
interface CampaignEvaluationListener {
    fun onCampaignEvaluationFailed(failureReason: CampaignFailureReason, campaignIds: Set<String>) {}

    fun onCampaignEvaluationSuccess(campaigns: Map<String, CampaignPathInfo>) {}

    /** The event named a node of these campaigns, but its attributes did not match the node's filter. */
    fun onTriggerEvaluationFailed(campaigns: Map<String, CampaignPathInfo>) {}
}
