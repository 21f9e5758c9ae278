package model

import org.json.JSONObject
import utils.TimeUtils

/** A tracked event as modules see it: its name, its attributes and the time it was tracked. */
data class EnrichedEvent(
    val name: String,
    val attributes: JSONObject,
    val contextData: JSONObject? = null,
    val triggerType: String? = null,
    val gtxMeta: GtxMeta = GtxMeta(),
    val timestamp: Long = TimeUtils.currentMillis()
)
