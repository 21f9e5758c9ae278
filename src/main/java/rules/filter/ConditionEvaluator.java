/*
 * Decides whether one attribute value satisfies one FilterCondition, using a time zone for any
 * date handling. matches is the entry point: it picks an evaluate method from the condition's data
 * type. That method reads the operator and filter values from the condition, wraps them and the
 * input in the values or partvalues types, and hands them to a comparator. Each evaluate method
 * returns false for an operator it does not list. After evaluation, matches flips the result when
 * the condition's negate flag is set, even when the input was null and nothing was evaluated.
 */
package rules.filter;

import comparators.BooleanComparator;
import comparators.BooleanComparatorImpl;
import comparators.CaseAwareStringComparator;
import comparators.DoubleComparator;
import comparators.NumericComparator;
import comparators.RelativeDateComparator;
import comparators.StringComparator;
import partcomparators.DateMonthComparator;
import partcomparators.DayOfMonthComparator;
import partcomparators.DayOfWeekComparator;
import partcomparators.MonthOfYearComparator;
import partcomparators.TimeOfDayComparator;
import partvalues.DateMonthValue;
import partvalues.DayOfMonthValue;
import partvalues.DayOfWeekValue;
import partvalues.MonthOfYearValue;
import partvalues.TimeOfDayValue;
import values.BooleanValue;
import values.CaseAwareStringValue;
import values.DoubleValue;
import values.NumberValue;
import values.RelativeDateValue;
import values.StringValue;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Evaluates the rule filters against the provided attribute event value
 */

public class ConditionEvaluator {

  /**
   * Read through its getters on every evaluate call rather than cached, so changes to this
   * condition between calls affect later results.
   */
  public FilterCondition condition;
  /**
   * Passed to every date value and date comparator built here; the numeric, string and boolean
   * paths do not use it.
   */
  public TimeZone timeZone;

  public ConditionEvaluator(FilterCondition condition, TimeZone timeZone) {
    this.condition = condition;
    this.timeZone = timeZone;
  }

  /**
   * array of double filters evaluator
   */
  public final boolean evaluateDoubleArray(Object inputValue) {
    // Stays false when the operator matches none of the cases below, for example "empty", which in
    // this class only evaluateString handles.
    boolean result = false;

    Object firstValue = condition.getValue();
    Object secondValue = condition.getValue1();
    String operator = condition.getOperator();
    String arrayFilterType = condition.getArrayFilterType();
    DoubleValue valueOne = new DoubleValue(firstValue);
    DoubleValue valueTwo = new DoubleValue(secondValue);
    DoubleValue numericInput = new DoubleValue(inputValue);
    Boolean negate = condition.getNegate();

    // With negate set, the mode is forced to "all_of" whatever the condition stored, and negate is
    // also passed to the comparator; matches then inverts the returned value as well, so both
    // effects shape the final answer.
    if (negate) {
      arrayFilterType = "all_of";
    }

    NumericComparator comparator = new NumericComparator();

    // A switch on a String throws NullPointerException when the operator is null;
    // FilterCondition.isIncomplete reports a null operator as incomplete.
    switch (operator) {
      case "is":
        result = comparator.isEqual(numericInput, valueOne, arrayFilterType, negate);
        break;
      case "greaterThan":
        result = comparator.isGreaterThan(numericInput, valueOne, arrayFilterType, negate);
        break;
      case "lessThan":
        result = comparator.isLessThan(numericInput, valueOne, arrayFilterType, negate);
        break;
      case "between":
        result = comparator.isBetween(numericInput, valueOne, valueTwo, arrayFilterType, negate);
        break;
      case "in":
        result = comparator.isIn(numericInput, valueOne, arrayFilterType, negate);
        break;
      case "exists":
        // exists takes only the input, so the filter values and the array mode play no part in
        // this case.
        result = comparator.exists(numericInput);
        break;
    }
    return result;
  }

  /**
   * array of string filters evaluator
   */
  public final boolean evaluateStringArray(Object inputValue) {

    boolean result = false;
    // getCaseSensitive returns a Boolean that is unboxed here; the filter value and the input are
    // wrapped with the same flag so they compare under one rule.
    boolean caseSensitive = condition.getCaseSensitive();
    Object filterValue = condition.getValue();
    String operator = condition.getOperator();
    String arrayFilterMode = condition.getArrayFilterType();
    CaseAwareStringValue valueOne = new CaseAwareStringValue(filterValue, caseSensitive);
    CaseAwareStringValue stringInput = new CaseAwareStringValue(inputValue, caseSensitive);
    Boolean negate = condition.getNegate();

    // Same forcing as in evaluateDoubleArray: negation always runs in "all_of" mode, with negate
    // also sent to the comparator.
    if (negate) {
      arrayFilterMode = "all_of";
    }

    StringComparator comparator = new StringComparator();

    switch (operator) {
      case "exists":
        result = comparator.exists(stringInput);
        break;
      case "is":
        result = comparator.isEqual(stringInput, valueOne, arrayFilterMode, negate);
        break;
      case "startsWith":
        result = comparator.startsWith(stringInput, valueOne, arrayFilterMode, negate);
        break;
      case "endsWith":
        result = comparator.endsWith(stringInput, valueOne, arrayFilterMode, negate);
        break;
      case "contains":
        result = comparator.contains(stringInput, valueOne, arrayFilterMode, negate);
        break;
      case "in":
        result = comparator.isIn(stringInput, valueOne, arrayFilterMode, negate);
        break;
    }

    return result;
  }

  /**
   * boolean filters evaluator
   */
  public final boolean evaluateBoolean(Object inputValue) {

    boolean result = false;
    Object filterValue = condition.getValue();
    String operator = condition.getOperator();

    // Unlike the array paths, neither negate nor an array mode is passed here; for booleans,
    // negation happens only in matches.
    BooleanValue attributeValue = new BooleanValue(inputValue);
    BooleanValue value = new BooleanValue(filterValue);

    BooleanComparator comparator = new BooleanComparatorImpl();

    switch (operator) {
      case "is":
        result = comparator.isEqual(attributeValue, value);
        break;
      case "exists":
        result = comparator.exists(attributeValue);
        break;
    }
    return result;
  }

  /**
   * Chooses a part comparator from the extract type, such as day of the month or time of the day.
   * The input and both bounds are wrapped as the same part type with the condition's value type,
   * operator and time zone, and only the input gets the trailing true argument. An unknown extract
   * type leaves the result false, and a null extract type makes the switch throw
   * NullPointerException.
   */
  public final boolean evaluateDatePart(Object inputValue) throws JSONException {

    boolean result = false;
    String datePartType = condition.getExtractType();
    String valueType = condition.getValueType();
    Object filterValue = condition.getValue();
    Object filterValue1 = condition.getValue1();
    String operator = condition.getOperator();

    switch (datePartType) {
      case "day_of_the_month":
        DayOfMonthComparator dayOfMonthComparator = new DayOfMonthComparator(this.timeZone);
        // filterValue1 is wrapped even when null, which isIncomplete allows for every operator
        // except "between"; the comparator always receives all three values and the operator.
        result = dayOfMonthComparator.evaluate(
            operator,
            new DayOfMonthValue(inputValue, valueType, operator, this.timeZone, true),
            new DayOfMonthValue(filterValue, valueType, operator, this.timeZone),
            new DayOfMonthValue(filterValue1, valueType, operator, this.timeZone)
        );
        break;
      case "month_of_the_year":
        MonthOfYearComparator monthOfYearComparator = new MonthOfYearComparator(this.timeZone);
        result = monthOfYearComparator.evaluate(
            operator,
            new MonthOfYearValue(inputValue, valueType, operator, this.timeZone, true),
            new MonthOfYearValue(filterValue, valueType, operator, this.timeZone),
            new MonthOfYearValue(filterValue1, valueType, operator, this.timeZone)
        );
        break;
      case "date_month_of_the_year":
        DateMonthComparator dateMonthComparator = new DateMonthComparator(this.timeZone);
        result = dateMonthComparator.evaluate(
            operator,
            new DateMonthValue(inputValue, valueType, operator, this.timeZone, true),
            new DateMonthValue(filterValue, valueType, operator, this.timeZone),
            new DateMonthValue(filterValue1, valueType, operator, this.timeZone)
        );
        break;
      case "time_of_the_day":
        TimeOfDayComparator timeOfDayComparator = new TimeOfDayComparator(this.timeZone);
        result = timeOfDayComparator.evaluate(
            operator,
            new TimeOfDayValue(inputValue, valueType, operator, this.timeZone, true),
            new TimeOfDayValue(filterValue, valueType, operator, this.timeZone),
            new TimeOfDayValue(filterValue1, valueType, operator, this.timeZone)
        );
        break;
      case "day_of_the_week":
        DayOfWeekComparator dayOfWeekComparator = new DayOfWeekComparator(this.timeZone);
        result = dayOfWeekComparator.evaluate(
            operator,
            new DayOfWeekValue(inputValue, valueType, operator, this.timeZone, true),
            new DayOfWeekValue(filterValue, valueType, operator, this.timeZone),
            new DayOfWeekValue(filterValue1, valueType, operator, this.timeZone)
        );
        break;
    }
    return result;
  }

  /**
   * Datetime filters evaluator
   */
  public final boolean evaluateDateTime(Object inputValue) {

    boolean result = false;
    String valueType = condition.getValueType();
    Object filterValue = condition.getValue();
    Object filterValue1 = condition.getValue1();
    String operator = condition.getOperator();

    // The input carries the trailing true argument that the two filter bounds lack; all three are
    // built before the operator is checked, so value1 is wrapped even when it is null.
    RelativeDateValue inputRelativeDate = new RelativeDateValue(inputValue, valueType, operator, this.timeZone, true);
    RelativeDateValue relativeOne = new RelativeDateValue(filterValue, valueType, operator, this.timeZone);
    RelativeDateValue relativeTwo = new RelativeDateValue(filterValue1, valueType, operator, this.timeZone);

    RelativeDateComparator relativeDateComparator = new RelativeDateComparator(this.timeZone);

    switch (operator) {
      case "exists":
        result = relativeDateComparator.exists(inputRelativeDate);
        break;
      // "today" and "on" share isOn; for "today", FilterCondition.setValue stores 0 as the filter
      // value, so relativeOne wraps 0.
      case "today":
      case "on":
        result = relativeDateComparator.isOn(inputRelativeDate, relativeOne);
        break;
      case "before":
        // setAdjusted is called on the same object the comparator then receives, so it must come
        // before the call; "before" and "inTheNext" adjust their bound, while "after" and
        // "inTheLast" do not.
        relativeOne.setAdjusted(true);
        result = relativeDateComparator.isBefore(inputRelativeDate, relativeOne);
        break;
      case "after":
        result = relativeDateComparator.isAfter(inputRelativeDate, relativeOne);
        break;
      case "inTheNext":
        // FilterCondition.setValueType forces "relative_future" for this operator, so the bound
        // here is always built with that value type.
        relativeOne.setAdjusted(true);
        result = relativeDateComparator.isInTheNext(inputRelativeDate, relativeOne);
        break;
      case "inTheLast":
        result = relativeDateComparator.isInTheLast(inputRelativeDate, relativeOne);
        break;
      case "between":
        // valueType must be non-null here; FilterCondition.setValueType turns a null into
        // "absolute". For "relative_past" the bounds go to isBetween in reversed order, value1
        // first and then value, and the adjusted value ends up in the last position.
        if (valueType.equals("relative_past")) {
          relativeOne.setAdjusted(true);
          result = relativeDateComparator.isBetween(inputRelativeDate, relativeTwo, relativeOne);
        } else {
          // In both relative cases the bound passed last to isBetween is the adjusted one; for
          // "absolute" and any other type neither bound is adjusted.
          if (valueType.equals("relative_future")) {
            relativeTwo.setAdjusted(true);
          }
          result = relativeDateComparator.isBetween(inputRelativeDate, relativeOne, relativeTwo);
        }
        break;
    }
    return result;
  }

  /**
   * double filters evaluator
   */
  public final boolean evaluateDouble(Object inputValue) throws JSONException {
    boolean result = false;

    Object filterValue = condition.getValue();
    Object filterValue1 = condition.getValue1();
    String operator = condition.getOperator();
    // The scalar path uses DoubleComparator with NumberValue, unlike the array path's
    // NumericComparator with DoubleValue.
    DoubleComparator numberComparator = new DoubleComparator();
    NumberValue numericInput = new NumberValue(inputValue);
    NumberValue filterNumber = new NumberValue(filterValue);
    NumberValue upperFilterNumber = new NumberValue(filterValue1);

    switch (operator) {
      case "is":
        result = numberComparator.isEqual(numericInput, filterNumber);
        break;
      case "greaterThan":
        result = numberComparator.isGreaterThan(numericInput, filterNumber);
        break;
      case "lessThan":
        result = numberComparator.isLessThan(numericInput, filterNumber);
        break;
      case "between":
        result = numberComparator.isBetween(numericInput, filterNumber, upperFilterNumber);
        break;
      case "exists":
        result = numberComparator.exists(numericInput);
        break;
      case "in":
        // "in" needs value to be a JSONArray; any other value returns false at once, and matches
        // may still invert that.
        if (filterValue instanceof JSONArray) {
          JSONArray json = (JSONArray) filterValue;
          // Stops at the first equal element, and an empty array leaves result false. Example:
          // value [3, 5] with input 5 compares 3 (false), then 5 (true), and stops.
          for (int i = 0; i < json.length(); i++) {
            filterNumber = new NumberValue(json.get(i));
            result = numberComparator.isEqual(numericInput, filterNumber);
            if (result) {
              break;
            }
          }
        } else {
          return false;
        }
        break;
    }
    return result;
  }

  /**
   * string filters evaluator
   */
  public final boolean evaluateString(Object inputValue) throws JSONException {
    boolean result = false;
    boolean caseSensitive = condition.getCaseSensitive();
    Object filterValue = condition.getValue();
    String operator = condition.getOperator();

    StringValue attributeValue = new StringValue(inputValue, caseSensitive);
    StringValue filterStringValue = new StringValue(filterValue, caseSensitive);

    CaseAwareStringComparator comparator = new CaseAwareStringComparator();
    switch (operator) {
      case "exists":
        result = comparator.exists(attributeValue);
        break;
      case "is":
        result = comparator.isEqual(attributeValue, filterStringValue);
        break;
      // "empty" looks at the input alone; the filter value is wrapped but not used by this case.
      case "empty":
        result = comparator.isEmpty(attributeValue);
        break;
      case "startsWith":
        result = comparator.startsWith(attributeValue, filterStringValue);
        break;
      case "endsWith":
        result = comparator.endsWith(attributeValue, filterStringValue);
        break;
      case "contains":
        result = comparator.contains(attributeValue, filterStringValue);
        break;
      case "endsWithInTheFollowing":
        // This case and the three list cases below share one shape: a non-array value returns
        // false at once. Otherwise each element is wrapped with the same case sensitivity and
        // tested until one passes, so a single match is enough and an empty array yields false.
        if (filterValue instanceof JSONArray) {
          JSONArray json = (JSONArray) filterValue;
          for (int i = 0; i < json.length(); i++) {
            filterStringValue = new StringValue(json.get(i), caseSensitive);
            result = comparator.endsWith(attributeValue, filterStringValue);
            if (result) {
              break;
            }
          }
        } else {
          return false;
        }
        break;
      case "containsInTheFollowing":
        if (filterValue instanceof JSONArray) {
          JSONArray json = (JSONArray) filterValue;
          for (int i = 0; i < json.length(); i++) {
            filterStringValue = new StringValue(json.get(i), caseSensitive);
            result = comparator.contains(attributeValue, filterStringValue);
            if (result) {
              break;
            }
          }
        } else {
          return false;
        }
        break;
      // Example: value ["a", "b"] with input "b" fails on "a", passes on "b", and stops there.
      case "in":
        if (filterValue instanceof JSONArray) {
          JSONArray json = (JSONArray) filterValue;
          for (int i = 0; i < json.length(); i++) {
            filterStringValue = new StringValue(json.get(i), caseSensitive);
            result = comparator.isEqual(attributeValue, filterStringValue);
            if (result) {
              break;
            }
          }
        } else {
          return false;
        }
        break;
      case "startsWithInTheFollowing":
        if (filterValue instanceof JSONArray) {
          JSONArray json = (JSONArray) filterValue;
          for (int i = 0; i < json.length(); i++) {
            filterStringValue = new StringValue(json.get(i), caseSensitive);
            result = comparator.startsWith(attributeValue, filterStringValue);
            if (result) {
              break;
            }
          }
        } else {
          return false;
        }
        break;
    }
    return result;
  }

  /**
   * All filters evaluator method
   * Takes in input attribute value
   */
  public boolean matches(Object inputValue) throws JSONException {

    boolean result = false;
    // A null input skips evaluation entirely and leaves false, which the negate step below turns
    // into true.
    if (inputValue != null) {
      // getDataType is switched on directly, so a null data type throws NullPointerException, and
      // an unknown type leaves false before negation.
      switch (condition.getDataType()) {
        case "string":
          result = evaluateString(inputValue);
          break;
        case "double":
          result = evaluateDouble(inputValue);
          break;
        case "datetime":
          // fromJson stores an empty string when extract_type is absent, so empty selects whole
          // date-time comparison; a null extract type would throw here.
          if (!condition.getExtractType().isEmpty()) {
            result = evaluateDatePart(inputValue);
          }else {
            result = evaluateDateTime(inputValue);
          }
          break;
        case "bool":
          result = evaluateBoolean(inputValue);
          break;
        case "array_string":
          result = evaluateStringArray(inputValue);
          break;
        case "array_double":
          result = evaluateDoubleArray(inputValue);
          break;
        // array_datetime and array_bool reuse the scalar date-time and boolean evaluators with no
        // array mode, unlike array_string and array_double.
        case "array_datetime":
          result = evaluateDateTime(inputValue);
          break;
        case "array_bool":
          result = evaluateBoolean(inputValue);
          break;
      }
    }

    // check the negate value
    if (condition.getNegate()) {
      // Runs after every path, including unknown data types and null input; for the array paths
      // this is a second inversion on top of the negate flag already given to the comparator.
      result = !result;
    }
    return result;
  }
}
