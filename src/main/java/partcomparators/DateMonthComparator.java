/*
 * Compares month-and-day parts using the evaluate it inherits from DatePartComparator.
 */
package partcomparators;

import java.util.TimeZone;

public class DateMonthComparator extends DatePartComparator {

  public DateMonthComparator(TimeZone timeZone) {
  }
}
