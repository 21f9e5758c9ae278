package filtering

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Whether all or any of an array attribute's values must match. */
@Serializable
enum class ArrayFilterType {
    @SerialName("all_of") ALL_OF,
    @SerialName("any_of") ANY_OF
}
