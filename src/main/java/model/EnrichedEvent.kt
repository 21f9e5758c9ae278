package model

import org.json.JSONObject

/** A tracked event as modules see it: its name and its attributes. */
data class EnrichedEvent(
    val name: String,
    val attributes: JSONObject,
    val contextData: JSONObject? = null,
    val triggerType: String? = null,
    val gtxMeta: GtxMeta = GtxMeta()
)
