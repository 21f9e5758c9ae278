package values;

import dates.DateParser;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

/**
 * A datetime filter or attribute value as a day in the time zone. The attribute and absolute
 * filter values are dates or epoch milliseconds; relative_past and relative_future values count
 * days before or after today, and the operator today means today.
 */
public class RelativeDateValue {

  public final LocalDate day;
  /** An adjusted value is an upper bound that excludes its own day. */
  public boolean adjusted;

  public RelativeDateValue(Object value, String valueType, String operator, TimeZone timeZone) {
    this(value, valueType, operator, timeZone, false);
  }

  public RelativeDateValue(Object value, String valueType, String operator, TimeZone timeZone, boolean input) {
    ZoneId zone = timeZone.toZoneId();
    if (value == null) {
      day = null;
    } else if (!input && (operator.equals("today") || valueType.startsWith("relative_"))) {
      long days = Long.parseLong(value.toString());
      day = LocalDate.now(zone).plusDays(valueType.equals("relative_past") ? -days : days);
    } else {
      day = DateParser.parse(value.toString(), timeZone).toInstant().atZone(zone).toLocalDate();
    }
  }

  public void setAdjusted(boolean adjusted) {
    this.adjusted = adjusted;
  }
}
