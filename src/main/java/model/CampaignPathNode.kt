package model

import org.json.JSONObject

/** A node of a campaign's trigger path; its id is the name of the event it waits for. */
class CampaignPathNode(
    val id: String,
    val pathType: PathType,
    val attributes: JSONObject?,
    val child: List<CampaignPathNode>
)

enum class PathType { PRIMARY, SECONDARY }
