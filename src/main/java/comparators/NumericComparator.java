/*
 * Each check builds a predicate for one element, and ArrayFilter.matches applies it across the
 * input's values using the array filter type and the negate flag. Checks against a single value
 * read only the first filter value, while isIn uses the whole filter list.
 */
package comparators;

import values.DoubleValue;

/**
 * Compares the numbers of an array attribute with the filter's number (or numbers, for isIn).
 */
public class NumericComparator {

  public boolean exists(DoubleValue input) {
    return input.present;
  }

  public boolean isEqual(DoubleValue input, DoubleValue filter, String arrayFilterType, Boolean negate) {
    // The cast unboxes the filter value, so == compares numbers. For example, values [1, 2] with
    // filter 2 give true under any_of and false under all_of. With negate set, all_of is evaluated
    // as any_of.
    return ArrayFilter.matches(input.values, number -> number == (double) filter.values.get(0), arrayFilterType, negate);
  }

  public boolean isGreaterThan(DoubleValue input, DoubleValue filter, String arrayFilterType, Boolean negate) {
    return ArrayFilter.matches(input.values, number -> number > filter.values.get(0), arrayFilterType, negate);
  }

  public boolean isLessThan(DoubleValue input, DoubleValue filter, String arrayFilterType, Boolean negate) {
    return ArrayFilter.matches(input.values, number -> number < filter.values.get(0), arrayFilterType, negate);
  }

  public boolean isBetween(DoubleValue input, DoubleValue low, DoubleValue high, String arrayFilterType, Boolean negate) {
    // Each element is checked against both bounds, and both bounds are inclusive.
    return ArrayFilter.matches(input.values,
        number -> number >= low.values.get(0) && number <= high.values.get(0), arrayFilterType, negate);
  }

  public boolean isIn(DoubleValue input, DoubleValue filter, String arrayFilterType, Boolean negate) {
    // An element matches when the filter list contains an equal Double.
    return ArrayFilter.matches(input.values, filter.values::contains, arrayFilterType, negate);
  }
}
