/*
 * Compares day-of-month parts using the evaluate it inherits from DatePartComparator.
 */
package partcomparators;

import java.util.TimeZone;

public class DayOfMonthComparator extends DatePartComparator {

  public DayOfMonthComparator(TimeZone timeZone) {
  }
}
