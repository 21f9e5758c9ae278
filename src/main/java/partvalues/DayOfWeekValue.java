/*
 * Turns a date or a filter value into its day of the week, for DatePartComparator.
 */
package partvalues;

import java.time.ZonedDateTime;
import java.util.TimeZone;

/**
 * The day of the week, 1 (Monday) to 7 (Sunday).
 */
public class DayOfWeekValue extends DatePartValue {

  public DayOfWeekValue(Object value, String valueType, String operator, TimeZone timeZone) {
    this(value, valueType, operator, timeZone, false);
  }

  public DayOfWeekValue(Object value, String valueType, String operator, TimeZone timeZone, boolean input) {
    super(value, timeZone, input);
  }

  public static boolean isValid(Object value, String operator) {
    // Builds the value as a filter value. A JSON array is checked element by element, so a single
    // 8 in it makes the result false.
    return builds(() -> new DayOfWeekValue(value, null, operator, null));
  }

  @Override
  protected int extract(ZonedDateTime time) {
    // java.time numbers the days from Monday = 1 to Sunday = 7, which is the same range that
    // isPart accepts.
    return time.getDayOfWeek().getValue();
  }

  @Override
  protected boolean isPart(int part) {
    return part >= 1 && part <= 7;
  }
}
