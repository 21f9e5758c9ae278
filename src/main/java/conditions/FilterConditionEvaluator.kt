/*
 * Decides whether one AttributeFilter matches a JSON object of campaign attributes. evaluate looks
 * up the filter's attribute by name, then asks createEvaluator for a typed ConditionEvaluator
 * matching the filter's data type. It applies the filter's negate flag to that evaluator's answer.
 * A missing object or a missing attribute is settled directly, without any evaluator.
 */
package conditions

import kotlinx.serialization.json.JsonObject
import sdk.logging.Logger
import app.condition.ArrayDoubleEvaluator
import app.condition.ArrayStringEvaluator
import app.condition.BoolEvaluator
import app.condition.ConditionEvaluator
import app.condition.DateEvaluator
import app.condition.DoubleEvaluator
import app.condition.StringConditionEvaluator
import app.filter.AttributeDataType
import app.filter.AttributeExistence
import app.filter.AttributeFilter

/**
 * This class is a wrapper for AttributeFilter class
 * which provides check for attribute by comparing with value
 */
internal class FilterConditionEvaluator(
    private val campaignAttributeFilter: AttributeFilter
) {

    private val tag = "ConditionEvaluator_FilterConditionEvaluator"
    fun evaluate(campaignAttributes: JsonObject?): Boolean {
        Logger.log { "$tag evaluate(): $campaignAttributes" }
        // A null object returns negate alone, so a negated filter passes when no attributes were
        // given.
        campaignAttributes ?: run {
            Logger.log { "$tag evaluate(): tracked attribute filter null with negate ${campaignAttributeFilter.negate}" }
            return campaignAttributeFilter.negate
        }
        val attributeValue = campaignAttributes[campaignAttributeFilter.attributeName]
        if (attributeValue == null) {
            Logger.log { "$tag evaluate(): no value exist for ${campaignAttributeFilter.attributeName}" }
            // With the key absent, only a negated EXISTS filter passes; every other operator,
            // negated or not, returns false.
            return campaignAttributeFilter.operator == AttributeExistence.EXISTS && campaignAttributeFilter.negate
        }
        // Without a data type the filter counts as not satisfied, negate still applies
        var isFilterSatisfied = false
        val dataType = campaignAttributeFilter.dataType
        if (dataType != null) {
            val evaluator = createEvaluator(dataType)
            isFilterSatisfied = evaluator.evaluate(campaignAttributeFilter, attributeValue)
        }
        Logger.log { "$tag evaluate(): isFilterSatisfied = $isFilterSatisfied, negate = ${campaignAttributeFilter.negate}" }
        // Example: satisfied true with negate true returns false; not satisfied with negate true
        // returns true.
        return if (campaignAttributeFilter.negate) !isFilterSatisfied else isFilterSatisfied
    }

    /**
     * Builds a new evaluator on each call; the when has no else branch, so it must list every
     * AttributeDataType value.
     */
    fun createEvaluator(dataType: AttributeDataType): ConditionEvaluator {
        return when (dataType) {
            AttributeDataType.STRING -> StringConditionEvaluator()
            AttributeDataType.BOOL -> BoolEvaluator()
            AttributeDataType.DOUBLE -> DoubleEvaluator()
            AttributeDataType.DATE -> DateEvaluator()
            AttributeDataType.ARRAY_STRING -> ArrayStringEvaluator()
            AttributeDataType.ARRAY_DOUBLE -> ArrayDoubleEvaluator()
        }
    }
}
