/*
 * Turns a date or a filter value into its month of the year, for DatePartComparator.
 */
package partvalues;

import java.time.ZonedDateTime;
import java.util.TimeZone;

/**
 * The month of the year, 1 (January) to 12.
 */
public class MonthOfYearValue extends DatePartValue {

  public MonthOfYearValue(Object value, String valueType, String operator, TimeZone timeZone) {
    this(value, valueType, operator, timeZone, false);
  }

  public MonthOfYearValue(Object value, String valueType, String operator, TimeZone timeZone, boolean input) {
    super(value, timeZone, input);
  }

  public static boolean isValid(Object value, String operator) {
    // Builds the value as a filter value. A value such as 0, 13 or text that is not a number
    // throws, and builds returns false.
    return builds(() -> new MonthOfYearValue(value, null, operator, null));
  }

  @Override
  protected int extract(ZonedDateTime time) {
    // java.time numbers the months from January = 1 to December = 12, which is the range that
    // isPart accepts.
    return time.getMonthValue();
  }

  @Override
  protected boolean isPart(int part) {
    return part >= 1 && part <= 12;
  }
}
