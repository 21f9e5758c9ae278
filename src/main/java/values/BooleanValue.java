package values;

/**
 * A bool filter or attribute value: true for true or "true" in any case, false otherwise.
 */
public class BooleanValue {

  public final Boolean value;

  public BooleanValue(Object value) {
    this.value = value == null ? null : Boolean.valueOf(value.toString());
  }
}
