package values;

/**
 * A single number of a double filter or attribute; NaN when the value is no number.
 */
public class NumberValue {

  public final Double value;

  public NumberValue(Object value) {
    this.value = value == null ? null : toDouble(value);
  }

  static double toDouble(Object value) {
    try {
      return Double.parseDouble(value.toString());
    } catch (NumberFormatException e) {
      return Double.NaN;
    }
  }
}
