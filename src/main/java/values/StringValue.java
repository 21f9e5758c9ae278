package values;

/**
 * A single text of a string filter or attribute, lowercased unless the filter is case sensitive.
 */
public class StringValue {

  public final String value;

  public StringValue(Object value, boolean caseSensitive) {
    this.value = value == null ? null : caseSensitive ? value.toString() : value.toString().toLowerCase();
  }
}
