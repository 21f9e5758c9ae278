/*
 * Applies text predicates to each element of an array attribute through ArrayFilter.matches, using
 * the filter's first text for single-value checks and its whole list for isIn. The String methods
 * here compare exactly, so any case folding must already be present in the values.
 */
package comparators;

import values.CaseAwareStringValue;

/**
 * Compares the texts of an array attribute with the filter's text (or texts, for isIn).
 */
public class StringComparator {

  public boolean exists(CaseAwareStringValue input) {
    return input.present;
  }

  public boolean isEqual(CaseAwareStringValue input, CaseAwareStringValue filter, String arrayFilterType, Boolean negate) {
    return ArrayFilter.matches(input.values, text -> text.equals(filter.values.get(0)), arrayFilterType, negate);
  }

  public boolean startsWith(CaseAwareStringValue input, CaseAwareStringValue filter, String arrayFilterType, Boolean negate) {
    // For example, values ["apple", "banana"] with filter "ba" give true under any_of and false
    // under all_of.
    return ArrayFilter.matches(input.values, text -> text.startsWith(filter.values.get(0)), arrayFilterType, negate);
  }

  public boolean endsWith(CaseAwareStringValue input, CaseAwareStringValue filter, String arrayFilterType, Boolean negate) {
    return ArrayFilter.matches(input.values, text -> text.endsWith(filter.values.get(0)), arrayFilterType, negate);
  }

  public boolean contains(CaseAwareStringValue input, CaseAwareStringValue filter, String arrayFilterType, Boolean negate) {
    // The filter text may appear anywhere in an element; an empty filter text matches every
    // element.
    return ArrayFilter.matches(input.values, text -> text.contains(filter.values.get(0)), arrayFilterType, negate);
  }

  public boolean isIn(CaseAwareStringValue input, CaseAwareStringValue filter, String arrayFilterType, Boolean negate) {
    // Each element must equal one of the filter texts exactly.
    return ArrayFilter.matches(input.values, filter.values::contains, arrayFilterType, negate);
  }
}
