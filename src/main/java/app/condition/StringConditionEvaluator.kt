/*
 * Decides whether a tracked string attribute satisfies a campaign attribute filter, chosen by the
 * filter's operator. evaluate reads the tracked JSON as a primitive string and wraps it in
 * StringDataType with the filter's case flag. Each target value goes through lowercaseUnless with
 * that same flag before the wrapper's isEqualTo, contains, startsWith or endsWith compares it. The
 * list operators walk the filter value as a JSON array and stop at the first match. Operators not
 * handled here are logged and answered false.
 */
package app.condition

import app.filter.AttributeExistence
import app.filter.AttributeFilter
import app.criteria.StringDataType
import conditions.lowercaseUnless
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import sdk.logging.Logger

internal class StringConditionEvaluator : ConditionEvaluator {

    private val tag = "ConditionEvaluator_StringEvaluator"

    /**
     * The tracked element must be a JSON primitive and, for list operators, the filter value a
     * JSON array; kotlinx's jsonPrimitive and jsonArray throw IllegalArgumentException otherwise,
     * and nothing here catches it.
     */
    override fun evaluate(
        campaignAttributeFilter: AttributeFilter,
        trackedEventAttributes: JsonElement
    ): Boolean {

        Logger.log { "$tag evaluate(): $trackedEventAttributes" }

        // A filter missing its case flag or its value can only be answered by EXISTS, which
        // matches whenever the attribute is present, and by EMPTY, which needs no value. Every other
        // operator fails here, because it has nothing to compare against.
        if (campaignAttributeFilter.caseSensitive == null || campaignAttributeFilter.value == null) {
            Logger.log { "$tag evaluate(): caseSensitive or value is null" }
            return when (campaignAttributeFilter.operator) {
                AttributeExistence.EXISTS -> true
                // This checks the raw tracked content, where a JSON null has content "null" and so
                // is not blank; an empty string or spaces only gives true.
                AttributeExistence.EMPTY -> trackedEventAttributes.jsonPrimitive.content.isBlank()
                else -> false
            }
        }

        // The null check above lets caseSensitive and value be used as non-null from here on.
        val tracked = StringDataType(
            value = trackedEventAttributes.jsonPrimitive.content,
            isCaseSensitive = campaignAttributeFilter.caseSensitive
        )

        when (campaignAttributeFilter.operator) {
            AttributeExistence.EXISTS -> return true

            AttributeExistence.EQUAL_TO -> {
                val targetValue = campaignAttributeFilter.value.jsonPrimitive.content
                return tracked.isEqualTo(targetValue.lowercaseUnless(campaignAttributeFilter.caseSensitive))
            }

            AttributeExistence.CONTAINS -> {
                val targetValue = campaignAttributeFilter.value.jsonPrimitive.content
                return tracked.contains(targetValue.lowercaseUnless(campaignAttributeFilter.caseSensitive))
            }

            AttributeExistence.CONTAINS_IN_THE_FOLLOWING -> {
                // Any single entry matching as a substring is enough: for the list ["ab","cd"] and
                // tracked "xcdy", "ab" fails, "cd" matches, and the result is true. An empty list
                // gives false.
                for (anyValue in campaignAttributeFilter.value.jsonArray) {
                    val stringValue = anyValue.jsonPrimitive.content.lowercaseUnless(campaignAttributeFilter.caseSensitive)
                    if (tracked.contains(stringValue)) {
                        return true
                    }
                }
                return false
            }

            AttributeExistence.STARTS_WITH -> {
                val targetValue = campaignAttributeFilter.value.jsonPrimitive.content
                return tracked.startsWith(targetValue.lowercaseUnless(campaignAttributeFilter.caseSensitive))
            }

            AttributeExistence.ENDS_WITH -> {
                val targetValue = campaignAttributeFilter.value.jsonPrimitive.content
                return tracked.endsWith(targetValue.lowercaseUnless(campaignAttributeFilter.caseSensitive))
            }

            AttributeExistence.STARTS_WITH_IN_THE_FOLLOWING -> {
                for (anyValue in campaignAttributeFilter.value.jsonArray) {
                    val stringValue = anyValue.jsonPrimitive.content.lowercaseUnless(campaignAttributeFilter.caseSensitive)
                    if (tracked.startsWith(stringValue)) {
                        return true
                    }
                }
                return false
            }

            AttributeExistence.ENDS_WITH_IN_THE_FOLLOWING -> {
                for (anyValue in campaignAttributeFilter.value.jsonArray) {
                    val stringValue = anyValue.jsonPrimitive.content.lowercaseUnless(campaignAttributeFilter.caseSensitive)
                    if (tracked.endsWith(stringValue)) {
                        return true
                    }
                }
                return false
            }

            AttributeExistence.EMPTY -> {
                // Unlike the earlier branch for a missing case flag or value, this tests the
                // wrapper's normalized value rather than the raw content.
                return tracked.getNormalizedValue().isBlank()
            }

            // IN needs the whole value to equal one list entry, while CONTAINS_IN_THE_FOLLOWING
            // accepts a substring match.
            AttributeExistence.IN -> {
                for (anyValue in campaignAttributeFilter.value.jsonArray) {
                    val stringValue = anyValue.jsonPrimitive.content.lowercaseUnless(campaignAttributeFilter.caseSensitive)
                    if (tracked.isEqualTo(stringValue)) {
                        return true
                    }
                }
                return false
            }

            else -> {
                // Operators with no branch above land here and fail the condition instead of
                // throwing.
                Logger.log { "$tag evaluate(): operator not supported" }
                return false
            }
        }
    }
}
