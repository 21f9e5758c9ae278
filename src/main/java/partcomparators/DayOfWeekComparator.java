/*
 * Compares day-of-week parts using the evaluate it inherits from DatePartComparator.
 */
package partcomparators;

import java.util.TimeZone;

public class DayOfWeekComparator extends DatePartComparator {

  public DayOfWeekComparator(TimeZone timeZone) {
  }
}
