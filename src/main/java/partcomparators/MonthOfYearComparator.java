/*
 * Compares month-of-year parts using the evaluate it inherits from DatePartComparator.
 */
package partcomparators;

import java.util.TimeZone;

public class MonthOfYearComparator extends DatePartComparator {

  public MonthOfYearComparator(TimeZone timeZone) {
  }
}
