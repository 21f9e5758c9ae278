package comparators;

import values.StringValue;

/**
 * Compares a string attribute with the filter's text; both are already lowercased unless the
 * filter is case sensitive.
 */
public class CaseAwareStringComparator {

  public boolean exists(StringValue input) {
    return input.value != null;
  }

  public boolean isEqual(StringValue input, StringValue filter) {
    return input.value.equals(filter.value);
  }

  /** Blank text (only whitespace) counts as empty. */
  public boolean isEmpty(StringValue input) {
    return input.value.trim().isEmpty();
  }

  public boolean startsWith(StringValue input, StringValue filter) {
    return input.value.startsWith(filter.value);
  }

  public boolean endsWith(StringValue input, StringValue filter) {
    return input.value.endsWith(filter.value);
  }

  public boolean contains(StringValue input, StringValue filter) {
    return input.value.contains(filter.value);
  }
}
