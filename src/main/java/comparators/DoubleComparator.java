/*
 * Every check reads the value fields directly, so every check except exists needs non-null values.
 */
package comparators;

import values.NumberValue;

/**
 * Compares a double attribute with the filter's numbers; between includes both bounds.
 */
public class DoubleComparator {

  public boolean exists(NumberValue input) {
    return input.value != null;
  }

  public boolean isEqual(NumberValue input, NumberValue filter) {
    // The cast unboxes the left side, so == compares numbers rather than object references.
    return (double) input.value == filter.value;
  }

  public boolean isGreaterThan(NumberValue input, NumberValue filter) {
    return input.value > filter.value;
  }

  public boolean isLessThan(NumberValue input, NumberValue filter) {
    return input.value < filter.value;
  }

  /**
   * For example, 5 between 5 and 10 is true, and 10.5 is false.
   */
  public boolean isBetween(NumberValue input, NumberValue low, NumberValue high) {
    return input.value >= low.value && input.value <= high.value;
  }
}
