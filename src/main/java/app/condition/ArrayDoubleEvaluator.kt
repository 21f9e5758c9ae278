/*
 * Evaluates a filter against a tracked array of numbers. Each element becomes a NumberDataType,
 * and NumberArrayCriteria applies the operator under the filter's any-of or all-of rule. EXISTS
 * always matches, and a missing value never does.
 */
package app.condition

import app.criteria.NumberArrayCriteria
import app.criteria.NumberDataType
import app.filter.AttributeExistence
import app.filter.AttributeFilter
import filtering.ArrayFilterType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import sdk.logging.Logger

internal class ArrayDoubleEvaluator : ConditionEvaluator {

    private val tag = "ConditionEvaluator_ArrayDoubleEvaluator"

    override fun evaluate(campaignAttributeFilter: AttributeFilter, trackedEventAttributes: JsonElement): Boolean {
        Logger.log { "$tag evaluate(): $trackedEventAttributes" }
        if (campaignAttributeFilter.operator == AttributeExistence.EXISTS) return true
        val value = campaignAttributeFilter.value ?: return false
        // A non-primitive or non-numeric element throws instead of making the match false.
        val criteria = NumberArrayCriteria(trackedEventAttributes.jsonArray.map { NumberDataType(it.jsonPrimitive.double) })
        // This is lazy, since reading IN's array value as one number would throw.
        val number by lazy { value.jsonPrimitive.double }
        val type = campaignAttributeFilter.arrayFilterType
        return when (campaignAttributeFilter.operator) {
            AttributeExistence.EQUAL_TO -> criteria.matchesEqualTo(number, type)
            AttributeExistence.GREATER_THAN -> criteria.matchesGreaterThan(number, type)
            AttributeExistence.LESS_THAN -> criteria.matchesLessThan(number, type)
            AttributeExistence.BETWEEN ->
                criteria.matchesBetween(number, campaignAttributeFilter.value1?.jsonPrimitive?.double ?: return false, type)
            // Under ALL_OF, IN needs every tracked element in the list; under ANY_OF, one is
            // enough. For example, [1, 5] against [1, 2] passes ANY_OF only. An empty tracked
            // array passes ALL_OF and fails ANY_OF.
            AttributeExistence.IN -> value.jsonArray.map { it.jsonPrimitive.double }.let { numbers ->
                val isIn = { number: NumberDataType -> numbers.any(number::isEqualTo) }
                if (type == ArrayFilterType.ALL_OF) criteria.values.all(isIn) else criteria.values.any(isIn)
            }
            else -> false
        }
    }
}
