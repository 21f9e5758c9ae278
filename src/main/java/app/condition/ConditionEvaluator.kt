package app.condition

import app.filter.AttributeFilter
import kotlinx.serialization.json.JsonElement

/** Checks one tracked attribute value against a campaign's filter of one data type. */
internal interface ConditionEvaluator {
    fun evaluate(campaignAttributeFilter: AttributeFilter, trackedEventAttributes: JsonElement): Boolean
}
