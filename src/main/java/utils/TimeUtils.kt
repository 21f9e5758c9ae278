/*
 * Current-time helpers: four aliases return epoch millis from the shared SystemTimeSource, and
 * three return ISO-8601 text in UTC or the device zone.
 */
package utils

import app.clock.SystemTimeSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The current time in each form the SDK's classes ask for. */
object TimeUtils {
    fun currentTimeMillis(): Long = SystemTimeSource.getInstance().nowMillis()
    fun currentMillis(): Long = currentTimeMillis()
    fun getCurrentMillis(): Long = currentTimeMillis()
    fun now(): Long = currentTimeMillis()

    /** ISO-8601 time in UTC, e.g. 2026-12-18T10:15:30.000Z. */
    fun getCurrentTimeStamp(): String = isoTime(currentTimeMillis(), TimeZone.getTimeZone("UTC"))
    fun getCurrentTimestamp(): String = getCurrentTimeStamp()
    fun currentUtcTime(): String = getCurrentTimeStamp()
    fun currentLocalTime(): String = isoTime(currentTimeMillis(), TimeZone.getDefault())

    /**
     * A new SimpleDateFormat is built on each call, so calls on different threads share no
     * formatter, which that class needs. XXX prints Z for UTC and an offset such as +02:00
     * otherwise.
     */
    private fun isoTime(millis: Long, timeZone: TimeZone): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
            this.timeZone = timeZone
        }.format(Date(millis))
}
