/*
 * Checks a condition and an input before evaluation. validate first tests the input's type against
 * the condition's data type. It then checks the condition's completeness and, for absolute
 * date-times, its bounds, throwing a different exception for each failure. For date-part
 * conditions, the filter values are checked during the input step.
 */
package rules.filter;

import dates.DateParser;
import partvalues.DateMonthValue;
import partvalues.DayOfMonthValue;
import partvalues.DayOfWeekValue;
import partvalues.MonthOfYearValue;
import partvalues.TimeOfDayValue;

import org.json.JSONArray;

public class FilterValidator {

  public FilterCondition condition;
  public Object input;

  public FilterValidator(FilterCondition condition, Object input) {
    this.condition = condition;
    this.input = input;
  }

  public boolean validate() throws InvalidFilterException {

    // The input is checked before the condition, so a bad input hides a bad condition;
    // InvalidInputException is unchecked and needs no throws clause.
    if (!isInputValid()) {
      throw new InvalidInputException("Given input is not valid");
    }
    if (!isValidDatetimeBounds()) {
      throw new InvalidFilterException("Provided condition filters are not valid");
    }
    return true;
  }

  public final boolean isJsonArray(Object json) {
    return (json instanceof JSONArray);
  }

  /**
   * Accepts text that DateParser parses with a null second argument, then anything
   * Double.parseDouble accepts, then any JSONArray; for example "12.5" passes the second test. A
   * null input throws NullPointerException from toString.
   */
  public final boolean isNumeric(Object input) {

    String timestamp = input.toString();
    Object time = DateParser.parse(timestamp, null);
    if (time != null) {
      return true;
    }

    try {
      Double.parseDouble(input.toString());
    } catch (NumberFormatException e) {
      return isJsonArray(input);
    }
    return true;
  }

  /**
   * Catches every exception, so a null object returns false rather than throwing.
   */
  public final boolean isDouble(final Object obj) {
    try {
      Double.parseDouble(obj.toString());
    } catch (Exception ex) {
      // Either it is a string or a datetime
      return false;
    }
    return true;
  }

  /**
   * value1 is checked only when present and only if value already passed; an unknown extract type
   * returns false.
   */
  public final boolean checkDatePartValues(FilterCondition condition) {
    boolean result = false;

    String extractType = condition.getExtractType();

    switch (extractType) {
      case "day_of_the_month":
        result = DayOfMonthValue.isValid(condition.getValue(), condition.getOperator());
        if (condition.getValue1() != null) {
          result = result ? DayOfMonthValue.isValid(condition.getValue1(), condition.getOperator()) : false;
        }
        break;
      case "month_of_the_year":
        result = MonthOfYearValue.isValid(condition.getValue(), condition.getOperator());
        if (condition.getValue1() != null) {
          result = result ? MonthOfYearValue.isValid(condition.getValue1(), condition.getOperator()) : false;
        }
        break;
      case "date_month_of_the_year":
        result = DateMonthValue.isValid(condition.getValue(), condition.getOperator());
        if (condition.getValue1() != null) {
          result = result ? DateMonthValue.isValid(condition.getValue1(), condition.getOperator()) : false;
        }
        break;
      case "time_of_the_day":
        result = TimeOfDayValue.isValid(condition.getValue(), condition.getOperator());
        if (condition.getValue1() != null) {
          result = result ? TimeOfDayValue.isValid(condition.getValue1(), condition.getOperator()) : false;
        }
        break;
      case "day_of_the_week":
        result = DayOfWeekValue.isValid(condition.getValue(), condition.getOperator());
        if (condition.getValue1() != null) {
          result = result ? DayOfWeekValue.isValid(condition.getValue1(), condition.getOperator()) : false;
        }
        break;
    }
    return result;
  }

  public final boolean isValidDatetimeBounds() {
    boolean result = false;

    if (condition.isIncomplete()) {
      return result;
    }

    // Only absolute date-times need date or numeric bounds; relative value types and other data
    // types pass once the condition is complete.
    if (condition.getDataType().equals("datetime") && condition.getValueType().equals("absolute")) {
      boolean startTimeValidity = isNumeric(condition.getValue());
      if (condition.getValue1() != null) {
        startTimeValidity = startTimeValidity && isNumeric(condition.getValue1());
      }
      result = startTimeValidity;
    } else {
      result = true;
    }
    return result;
  }

  /**
   * Verifies if the attribute value is of the expected data type
   */
  public final boolean isInputValid() {

    if (condition.getDataType().equals("datetime") && this.input != null) {
      boolean isDatePartInputValid = true;
      // The date-part check looks at the condition's filter values, not the input, so a bad part
      // value is reported as invalid input.
      if (!condition.getExtractType().isEmpty()) {
        isDatePartInputValid = checkDatePartValues(condition);
      }
      return isDatePartInputValid ? isNumeric(input) : false;
    }

    if (condition.getDataType().equals("double") && this.input != null) {
      return isDouble(this.input);
    }

    if ((condition.getDataType().equals("array_double") || condition.getDataType().equals("array_string")) && this.input != null) {
      return isJsonArray(this.input);
    }

    // Any null input reaches this line and passes, as does any input for data types such as
    // string, bool, array_datetime and array_bool.
    return true;
  }
}
