package values;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The numbers of an array attribute or of its filter value; a single number is a list of one.
 */
public class DoubleValue {

  public final boolean present;
  public final List<Double> values = new ArrayList<>();

  public DoubleValue(Object value) {
    present = value != null;
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++) {
        values.add(NumberValue.toDouble(array.opt(i)));
      }
    } else if (present) {
      values.add(NumberValue.toDouble(value));
    }
  }
}
