package filtering

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An absolute date, or a number of days before (PAST) or after (FUTURE) now. */
@Serializable
enum class DateType {
    @SerialName("absolute") ABSOLUTE,
    @SerialName("relative_past") PAST,
    @SerialName("relative_future") FUTURE
}
