/*
 * Turns a date or a filter value into an hour-and-minute number, for DatePartComparator.
 */
package partvalues;

import java.time.ZonedDateTime;
import java.util.TimeZone;

/**
 * The time of the day as hours and minutes, HHmm: 930 is 09:30.
 */
public class TimeOfDayValue extends DatePartValue {

  public TimeOfDayValue(Object value, String valueType, String operator, TimeZone timeZone) {
    this(value, valueType, operator, timeZone, false);
  }

  public TimeOfDayValue(Object value, String valueType, String operator, TimeZone timeZone, boolean input) {
    super(value, timeZone, input);
  }

  public static boolean isValid(Object value, String operator) {
    // Builds the value as a filter value. Parsing or range failures throw, and builds turns them
    // into false.
    return builds(() -> new TimeOfDayValue(value, null, operator, null));
  }

  @Override
  protected int extract(ZonedDateTime time) {
    // For example, 09:30 gives 9 * 100 + 30 = 930, and 23:59 gives 2359.
    return time.getHour() * 100 + time.getMinute();
  }

  @Override
  protected boolean isPart(int part) {
    // The check on zero or more comes first, so a negative number fails. 2400 fails on its hour,
    // and 975 fails because 75 is not a minute.
    return part >= 0 && part / 100 < 24 && part % 100 < 60;
  }
}
