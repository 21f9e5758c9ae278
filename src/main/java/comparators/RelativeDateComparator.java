package comparators;

import java.time.LocalDate;
import java.util.TimeZone;

import values.RelativeDateValue;

/**
 * Compares the day of a datetime attribute with the filter's days in the time zone. Bounds are
 * inclusive unless adjusted (see RelativeDateValue.setAdjusted).
 */
public class RelativeDateComparator {

  private final TimeZone timeZone;

  public RelativeDateComparator(TimeZone timeZone) {
    this.timeZone = timeZone;
  }

  public boolean exists(RelativeDateValue input) {
    return input.day != null;
  }

  public boolean isOn(RelativeDateValue input, RelativeDateValue day) {
    return input.day.equals(day.day);
  }

  public boolean isBefore(RelativeDateValue input, RelativeDateValue upper) {
    return upTo(input, upper);
  }

  public boolean isAfter(RelativeDateValue input, RelativeDateValue lower) {
    return input.day.isAfter(lower.day);
  }

  /** From today up to the bound. */
  public boolean isInTheNext(RelativeDateValue input, RelativeDateValue upper) {
    return !input.day.isBefore(LocalDate.now(timeZone.toZoneId())) && upTo(input, upper);
  }

  /** After the bound up to today, so that the last N days are N days, today included. */
  public boolean isInTheLast(RelativeDateValue input, RelativeDateValue lower) {
    return input.day.isAfter(lower.day) && !input.day.isAfter(LocalDate.now(timeZone.toZoneId()));
  }

  public boolean isBetween(RelativeDateValue input, RelativeDateValue lower, RelativeDateValue upper) {
    return !input.day.isBefore(lower.day) && upTo(input, upper);
  }

  private boolean upTo(RelativeDateValue input, RelativeDateValue upper) {
    return upper.adjusted ? input.day.isBefore(upper.day) : !input.day.isAfter(upper.day);
  }
}
