/*
 * Evaluates a date filter. The filter's value is resolved by its dateType through resolveRange,
 * and the operator picks the comparison against the tracked date. EXISTS always matches, and a
 * missing value, a missing BETWEEN upper bound or an unlisted operator gives false.
 */
package app.condition

import app.criteria.DateCriteria
import app.filter.AttributeExistence
import app.filter.AttributeFilter
import filtering.DateType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive
import sdk.logging.Logger

/** The tracked value is an ISO-8601 instant; days are compared in the system time zone. */
internal class DateEvaluator : ConditionEvaluator {

    private val tag = "ConditionEvaluator_DateEvaluator"

    override fun evaluate(campaignAttributeFilter: AttributeFilter, trackedEventAttributes: JsonElement): Boolean {
        Logger.log { "$tag evaluate(): $trackedEventAttributes" }
        if (campaignAttributeFilter.operator == AttributeExistence.EXISTS) return true
        val value = campaignAttributeFilter.value ?: return false
        // The tracked side is always read as ABSOLUTE, whatever the filter's dateType; only the
        // filter's bounds go through resolveRange.
        val tracked = DateCriteria(trackedEventAttributes.jsonPrimitive.content, DateType.ABSOLUTE)
        val bound = DateCriteria(value.jsonPrimitive.content, campaignAttributeFilter.dateType).resolveRange()
        return when (campaignAttributeFilter.operator) {
            AttributeExistence.ON -> tracked.isEqualTo(bound)
            AttributeExistence.BEFORE -> tracked.isBefore(bound)
            AttributeExistence.AFTER -> tracked.isAfter(bound)
            // BETWEEN resolves value1 with the same dateType as the lower bound, so both ends are
            // read the same way.
            AttributeExistence.BETWEEN -> tracked.isWithinRange(
                bound,
                DateCriteria(
                    campaignAttributeFilter.value1?.jsonPrimitive?.content ?: return false,
                    campaignAttributeFilter.dateType
                ).resolveRange()
            )
            else -> false
        }
    }
}
