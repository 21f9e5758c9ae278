/*
 * Evaluates a numeric filter on one tracked number wrapped as NumberDataType. EXISTS always
 * matches, a missing value never does, and unlisted operators give false.
 */
package app.condition

import app.criteria.NumberDataType
import app.filter.AttributeExistence
import app.filter.AttributeFilter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import sdk.logging.Logger

internal class DoubleEvaluator : ConditionEvaluator {

    private val tag = "ConditionEvaluator_DoubleEvaluator"

    override fun evaluate(campaignAttributeFilter: AttributeFilter, trackedEventAttributes: JsonElement): Boolean {
        Logger.log { "$tag evaluate(): $trackedEventAttributes" }
        if (campaignAttributeFilter.operator == AttributeExistence.EXISTS) return true
        val value = campaignAttributeFilter.value ?: return false
        // A tracked value that is not a numeric primitive throws rather than returning false, e.g.
        // the text "abc" or an array.
        val tracked = NumberDataType(trackedEventAttributes.jsonPrimitive.double)
        return when (campaignAttributeFilter.operator) {
            AttributeExistence.EQUAL_TO -> tracked.isEqualTo(value.jsonPrimitive.double)
            AttributeExistence.GREATER_THAN -> tracked.isGreaterThan(value.jsonPrimitive.double)
            AttributeExistence.LESS_THAN -> tracked.isLessThan(value.jsonPrimitive.double)
            // Both ends are included. With value 1 and value1 5, a tracked 5 matches, while a
            // lower bound above the upper matches nothing. A missing value1 gives false.
            AttributeExistence.BETWEEN -> tracked.isBetween(
                value.jsonPrimitive.double,
                campaignAttributeFilter.value1?.jsonPrimitive?.double ?: return false
            )
            // IN reads value as an array and matches when any listed number equals the tracked
            // one.
            AttributeExistence.IN -> value.jsonArray.any { tracked.isEqualTo(it.jsonPrimitive.double) }
            else -> false
        }
    }
}
