package partcomparators;

import partvalues.DatePartValue;

/**
 * Compares the date part of an attribute with the filter's parts; the values hold the parts
 * already taken in the time zone. Between includes both bounds.
 */
public class DatePartComparator {

  public boolean evaluate(String operator, DatePartValue input, DatePartValue value, DatePartValue value1) {
    if (operator.equals("exists")) {
      return !input.parts.isEmpty();
    }
    int part = input.parts.get(0);
    switch (operator) {
      case "is":
      case "on":
      case "in":
        return value.parts.contains(part);
      case "before":
        return part < value.parts.get(0);
      case "after":
        return part > value.parts.get(0);
      case "between":
        return part >= value.parts.get(0) && part <= value1.parts.get(0);
      default:
        return false;
    }
  }
}
