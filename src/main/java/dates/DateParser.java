package dates;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

public final class DateParser {

  private DateParser() {}

  /**
   * The date an ISO-8601 date-time (with or without an offset) or date, or a number of epoch
   * milliseconds, names; text without an offset is read in the time zone (UTC when null).
   * Null when the text is none of these.
   */
  public static Date parse(String text, TimeZone timeZone) {
    ZoneId zone = timeZone == null ? ZoneOffset.UTC : timeZone.toZoneId();
    try {
      return Date.from(ZonedDateTime.parse(text, DateTimeFormatter.ISO_DATE_TIME.withZone(zone)).toInstant());
    } catch (DateTimeParseException e) {
      // not a date-time
    }
    try {
      return Date.from(LocalDate.parse(text).atStartOfDay(zone).toInstant());
    } catch (DateTimeParseException e) {
      // not a date
    }
    try {
      return new Date((long) Double.parseDouble(text));
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
