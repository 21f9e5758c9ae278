package datetime

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** A point in time; [parse] reads ISO-8601 instants such as 2024-05-01T10:00:00Z. */
class DateTime(val instant: Instant) {
    companion object {
        fun parse(text: String) = DateTime(Instant.parse(text))
    }
}

class Clock private constructor() {
    fun now() = DateTime(Instant.now())

    companion object {
        val system = Clock()
    }
}

object TimeZoneInfo {
    fun systemDefault(): ZoneId = ZoneId.systemDefault()
}

/** Relative dates count days. */
object DurationUnit {
    fun offsetUnit() = ChronoUnit.DAYS
}

object RelativeTime {
    fun add(time: DateTime, count: Int, unit: ChronoUnit, zone: ZoneId) =
        DateTime(time.instant.atZone(zone).plus(count.toLong(), unit).toInstant())

    fun subtract(time: DateTime, count: Int, unit: ChronoUnit, zone: ZoneId) = add(time, -count, unit, zone)
}

/** The day a time falls on in a time zone. */
class DateRange(val date: LocalDate)

object DateRangeFactory {
    fun of(time: DateTime, zone: ZoneId) = DateRange(LocalDate.ofInstant(time.instant, zone))
}
