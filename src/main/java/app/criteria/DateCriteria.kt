/*
 * Resolves the stored string into a DateRange according to its DateType, then compares that
 * range's date with other ranges. Each comparison calls resolveRange again, so the value is
 * reparsed on every check. PAST and FUTURE shift currentTime, which is fixed when the object is
 * built, by value.toInt() units of DurationUnit.offsetUnit(). isWithinRange builds on the
 * equality, after and before checks.
 */
package app.criteria

import datetime.Clock
import datetime.DateRange
import datetime.DateRangeFactory
import datetime.DateTime
import datetime.DurationUnit
import datetime.RelativeTime
import datetime.TimeZoneInfo
import filtering.DateType

class DateCriteria(
    private val value: String,
    private val type: DateType,
    private val currentTime: DateTime = Clock.system.now()
) {
    // Parses the value as an absolute date, or as a count of units before or after currentTime
    fun resolveRange(): DateRange =
        when (type) {
            DateType.ABSOLUTE -> DateRangeFactory.of(DateTime.parse(value), TimeZoneInfo.systemDefault())
            // value.toInt() throws NumberFormatException on text that is not an integer, such as
            // "abc", and the same holds for FUTURE.
            DateType.PAST ->
                DateRangeFactory.of(
                    RelativeTime.subtract(
                        currentTime,
                        value.toInt(),
                        DurationUnit.offsetUnit(),
                        TimeZoneInfo.systemDefault()
                    ),
                    TimeZoneInfo.systemDefault()
                )
            DateType.FUTURE ->
                DateRangeFactory.of(
                    RelativeTime.add(
                        currentTime,
                        value.toInt(),
                        DurationUnit.offsetUnit(),
                        TimeZoneInfo.systemDefault()
                    ),
                    TimeZoneInfo.systemDefault()
                )
        }

    fun isAfter(lowerRange: DateRange): Boolean {
        val resolvedRange = resolveRange()
        return (resolvedRange.date compareTo lowerRange.date) > 0
    }

    fun isBefore(upperRange: DateRange): Boolean {
        val resolvedRange = resolveRange()
        return (resolvedRange.date compareTo upperRange.date) < 0
    }

    fun isEqualTo(expected: DateRange): Boolean = resolveRange().date == expected.date

    /**
     * The lower bound is inclusive and the upper bound exclusive. A date equal to lowerRange
     * passes through isEqualTo, while a date equal to upperRange fails the strict isBefore check.
     */
    fun isWithinRange(lowerRange: DateRange, upperRange: DateRange): Boolean =
        isEqualTo(lowerRange) || (isAfter(lowerRange) && isBefore(upperRange))
}
