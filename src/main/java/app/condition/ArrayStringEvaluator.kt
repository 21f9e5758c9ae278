/*
 * Evaluates a filter against a tracked array of strings. Each element becomes a StringDataType
 * carrying the filter's case flag, and StringArrayCriteria applies the text operators under the
 * any-of or all-of rule. EXISTS always matches, a null case flag or value never does, and unlisted
 * operators give false.
 */
package app.condition

import app.criteria.StringArrayCriteria
import app.criteria.StringDataType
import app.filter.AttributeExistence
import app.filter.AttributeFilter
import conditions.lowercaseUnless
import filtering.ArrayFilterType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import sdk.logging.Logger

internal class ArrayStringEvaluator : ConditionEvaluator {

    private val tag = "ConditionEvaluator_ArrayStringEvaluator"

    override fun evaluate(campaignAttributeFilter: AttributeFilter, trackedEventAttributes: JsonElement): Boolean {
        Logger.log { "$tag evaluate(): $trackedEventAttributes" }
        if (campaignAttributeFilter.operator == AttributeExistence.EXISTS) return true
        // After this check both nullable fields are known to be set, so the code below reads them
        // without null handling.
        if (campaignAttributeFilter.caseSensitive == null || campaignAttributeFilter.value == null) return false
        val criteria = StringArrayCriteria(trackedEventAttributes.jsonArray.map {
            StringDataType(it.jsonPrimitive.content, campaignAttributeFilter.caseSensitive)
        })
        // StringDataType normalises only the tracked side, so the expected text is lowercased here.
        val expected by lazy { campaignAttributeFilter.value.jsonPrimitive.content.lowercaseUnless(campaignAttributeFilter.caseSensitive) }
        val type = campaignAttributeFilter.arrayFilterType
        // Because expected is lazy, IN, whose value is an array, never reads it as one string,
        // which would throw.
        return when (campaignAttributeFilter.operator) {
            AttributeExistence.EQUAL_TO -> criteria.matchesExactly(expected, type)
            AttributeExistence.STARTS_WITH -> criteria.matchesStartingWith(expected, type)
            AttributeExistence.ENDS_WITH -> criteria.matchesEndingWith(expected, type)
            AttributeExistence.CONTAINS -> criteria.matchesContaining(expected, type)
            // IN lowercases each listed text the same way as expected, then applies ALL_OF or
            // ANY_OF over the tracked elements. An empty tracked array passes ALL_OF and fails
            // ANY_OF.
            AttributeExistence.IN -> campaignAttributeFilter.value.jsonArray.map {
                it.jsonPrimitive.content.lowercaseUnless(campaignAttributeFilter.caseSensitive)
            }.let { texts ->
                val isIn = { text: StringDataType -> texts.any(text::isEqualTo) }
                if (type == ArrayFilterType.ALL_OF) criteria.values.all(isIn) else criteria.values.any(isIn)
            }
            else -> false
        }
    }
}
