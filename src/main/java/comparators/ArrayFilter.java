package comparators;

import java.util.List;
import java.util.function.Predicate;

/**
 * Matches the elements of an array attribute: all of them for "all_of", at least one otherwise
 * ("any_of", the default). A negated filter asks whether any element matches: ConditionEvaluator
 * then inverts the answer, so a negated filter passes only when no element matches.
 */
final class ArrayFilter {

  private ArrayFilter() {}

  static <T> boolean matches(List<T> values, Predicate<T> test, String arrayFilterType, Boolean negate) {
    boolean allOf = "all_of".equals(arrayFilterType) && !negate;
    for (T value : values) {
      if (test.test(value) != allOf) {
        return !allOf;
      }
    }
    return allOf;
  }
}
