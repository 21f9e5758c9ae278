/*
 * Evaluates a boolean filter. EXISTS always matches; otherwise only EQUAL_TO can match, and only
 * when the tracked value equals the filter's boolean.
 */
package app.condition

import app.filter.AttributeExistence
import app.filter.AttributeFilter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import sdk.logging.Logger

internal class BoolEvaluator : ConditionEvaluator {

    private val tag = "ConditionEvaluator_BoolEvaluator"

    override fun evaluate(campaignAttributeFilter: AttributeFilter, trackedEventAttributes: JsonElement): Boolean {
        Logger.log { "$tag evaluate(): $trackedEventAttributes" }
        if (campaignAttributeFilter.operator == AttributeExistence.EXISTS) return true
        val value = campaignAttributeFilter.value ?: return false
        // A tracked value that is not a boolean reads as null and never equals. A filter value
        // that is not a boolean throws.
        return campaignAttributeFilter.operator == AttributeExistence.EQUAL_TO &&
            trackedEventAttributes.jsonPrimitive.booleanOrNull == value.jsonPrimitive.boolean
    }
}
