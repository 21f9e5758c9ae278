/*
 * Turns a date or a filter value into its day of the month, for DatePartComparator.
 */
package partvalues;

import java.time.ZonedDateTime;
import java.util.TimeZone;

/**
 * The day of the month, 1 to 31.
 */
public class DayOfMonthValue extends DatePartValue {

  public DayOfMonthValue(Object value, String valueType, String operator, TimeZone timeZone) {
    this(value, valueType, operator, timeZone, false);
  }

  public DayOfMonthValue(Object value, String valueType, String operator, TimeZone timeZone, boolean input) {
    super(value, timeZone, input);
  }

  public static boolean isValid(Object value, String operator) {
    // Builds the value as a filter value. Text that is not a number, or a number outside 1 to 31,
    // throws, and builds returns false.
    return builds(() -> new DayOfMonthValue(value, null, operator, null));
  }

  @Override
  protected int extract(ZonedDateTime time) {
    // The day is taken after the date has been moved into the time zone, so the same instant can
    // give a different day in another zone.
    return time.getDayOfMonth();
  }

  @Override
  protected boolean isPart(int part) {
    return part >= 1 && part <= 31;
  }
}
