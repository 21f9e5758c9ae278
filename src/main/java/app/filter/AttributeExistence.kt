/*
 * Filter operators, named as in the filter JSON. Each evaluator handles only some of them and
 * returns false for the rest; the boolean one handles only EXISTS and EQUAL_TO.
 */
package app.filter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The operator of an attribute filter. */
@Serializable
enum class AttributeExistence {
    @SerialName("exists") EXISTS,
    /**
     * Equality is named "is" in the JSON, so decoding fails on any other spelling.
     */
    @SerialName("is") EQUAL_TO,
    @SerialName("contains") CONTAINS,
    @SerialName("containsInTheFollowing") CONTAINS_IN_THE_FOLLOWING,
    @SerialName("startsWith") STARTS_WITH,
    @SerialName("endsWith") ENDS_WITH,
    @SerialName("startsWithInTheFollowing") STARTS_WITH_IN_THE_FOLLOWING,
    @SerialName("endsWithInTheFollowing") ENDS_WITH_IN_THE_FOLLOWING,
    @SerialName("empty") EMPTY,
    @SerialName("in") IN,
    @SerialName("greaterThan") GREATER_THAN,
    @SerialName("lessThan") LESS_THAN,
    @SerialName("between") BETWEEN,
    @SerialName("on") ON,
    @SerialName("before") BEFORE,
    @SerialName("after") AFTER
}
