/*
 * Data types of a filter attribute, decoded from JSON by serial names such as "datetime" and
 * "array_string".
 */
package app.filter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AttributeDataType {
    @SerialName("string") STRING,
    @SerialName("bool") BOOL,
    @SerialName("double") DOUBLE,
    @SerialName("datetime") DATE,
    @SerialName("array_string") ARRAY_STRING,
    @SerialName("array_double") ARRAY_DOUBLE
}
