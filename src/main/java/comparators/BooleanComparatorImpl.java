/*
 * Compares boolean values with equals and counts a non-null value as present. isEqual needs a
 * non-null input value.
 */
package comparators;

import values.BooleanValue;

public class BooleanComparatorImpl implements BooleanComparator {

  @Override
  public boolean isEqual(BooleanValue input, BooleanValue filter) {
    return input.value.equals(filter.value);
  }

  @Override
  public boolean exists(BooleanValue input) {
    return input.value != null;
  }
}
