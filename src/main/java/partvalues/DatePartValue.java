package partvalues;

import dates.DateParser;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.json.JSONArray;

/**
 * One part of a date as a number. The attribute value is a date or epoch milliseconds whose part
 * is taken in the time zone; a filter value is the part itself, or a JSON array of parts for "in".
 */
public abstract class DatePartValue {

  public final List<Integer> parts = new ArrayList<>();

  protected DatePartValue(Object value, TimeZone timeZone, boolean input) {
    if (value == null) {
      return;
    }
    if (input) {
      parts.add(extract(DateParser.parse(value.toString(), timeZone).toInstant().atZone(timeZone.toZoneId())));
    } else if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++) {
        parts.add(part(array.opt(i)));
      }
    } else {
      parts.add(part(value));
    }
  }

  private int part(Object value) {
    int part = Integer.parseInt(value.toString());
    if (!isPart(part)) {
      throw new IllegalArgumentException("Not a date part: " + value);
    }
    return part;
  }

  protected abstract int extract(ZonedDateTime time);

  protected abstract boolean isPart(int part);

  /** Whether the filter value builds; a missing value is left to FilterCondition.isIncomplete. */
  protected static boolean builds(Supplier<DatePartValue> value) {
    try {
      value.get();
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }
}
