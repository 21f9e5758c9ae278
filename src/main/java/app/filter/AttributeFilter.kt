package app.filter

import filtering.ArrayFilterType
import filtering.DateType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A campaign's filter on one tracked attribute, in the keys of the filter JSON that
 * rules.filter.FilterCondition reads too.
 */
@Serializable
class AttributeFilter(
    @SerialName("name") val attributeName: String,
    val operator: AttributeExistence,
    @SerialName("data_type") val dataType: AttributeDataType? = null,
    val negate: Boolean = false,
    @SerialName("case_sensitive") val caseSensitive: Boolean? = false,
    val value: JsonElement? = null,
    val value1: JsonElement? = null,
    @SerialName("array_filter_type") val arrayFilterType: ArrayFilterType = ArrayFilterType.ANY_OF,
    @SerialName("value_type") val dateType: DateType = DateType.ABSOLUTE
)
