package values;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The texts of an array attribute or of its filter value, lowercased unless the filter is case
 * sensitive; a single text is a list of one.
 */
public class CaseAwareStringValue {

  public final boolean present;
  public final List<String> values = new ArrayList<>();

  public CaseAwareStringValue(Object value, boolean caseSensitive) {
    present = value != null;
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++) {
        values.add(new StringValue(array.opt(i), caseSensitive).value);
      }
    } else if (present) {
      values.add(new StringValue(value, caseSensitive).value);
    }
  }
}
