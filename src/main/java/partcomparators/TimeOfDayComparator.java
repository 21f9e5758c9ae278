/*
 * Compares time-of-day parts using the evaluate it inherits from DatePartComparator.
 */
package partcomparators;

import java.util.TimeZone;

public class TimeOfDayComparator extends DatePartComparator {

  public TimeOfDayComparator(TimeZone timeZone) {
  }
}
