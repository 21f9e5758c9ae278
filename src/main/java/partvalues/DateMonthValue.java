/*
 * Turns a date or a filter value into a month-and-day number that DatePartComparator compares.
 */
package partvalues;

import java.time.ZonedDateTime;
import java.util.TimeZone;

/**
 * The date and month of the year as MMdd: 1225 is the 25th of December.
 */
public class DateMonthValue extends DatePartValue {

  public DateMonthValue(Object value, String valueType, String operator, TimeZone timeZone) {
    this(value, valueType, operator, timeZone, false);
  }

  public DateMonthValue(Object value, String valueType, String operator, TimeZone timeZone, boolean input) {
    super(value, timeZone, input);
  }

  public static boolean isValid(Object value, String operator) {
    // Builds the value as a filter value. A number outside isPart, or text that is not a number,
    // throws, and builds turns that into false.
    return builds(() -> new DateMonthValue(value, null, operator, null));
  }

  @Override
  protected int extract(ZonedDateTime time) {
    // For example, the 25th of December gives 12 * 100 + 25 = 1225.
    return time.getMonthValue() * 100 + time.getDayOfMonth();
  }

  @Override
  protected boolean isPart(int part) {
    // Checks the hundreds (the month) and the rest (the day) separately: 1225 passes, while 1300
    // fails because 13 is not a month.
    return part / 100 >= 1 && part / 100 <= 12 && part % 100 >= 1 && part % 100 <= 31;
  }
}
