/*
 * Holds one filter condition read from JSON. fromJson passes each key through a setter, and some
 * setters derive the stored value from the operator, so the operator must be set before them.
 * isIncomplete reports whether the fields that evaluation relies on are present.
 */
package rules.filter;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterCondition {

  public String name;
  public boolean negate;
  public boolean caseSensitive;
  public Object value;
  public Object value1;
  public String valueType;
  public String operator;
  public String dataType;
  public String extractType;
  public String arrayFilterType;
  public boolean dynamicValue;
  public String dynamicAttributeType;

  public FilterCondition() {};

  public String getArrayFilterType() {
    return arrayFilterType;
  };

  public Boolean getCaseSensitive() {
    return caseSensitive;
  }

  public String getDataType() {
    return dataType;
  }

  public String getExtractType() { return extractType; }

  public Boolean getDynamicValue() {
    return dynamicValue;
  }

  public String getName() {
    return name;
  }

  public Boolean getNegate() {
    return negate;
  }

  public String getOperator() {
    return operator;
  }

  public Object getValue() {
      return value;
  }

  public Object getValue1() {
    return value1;
  }

  public String getValueType() {
    return valueType;
  }

  /**
   * Example: operator "between" with value 5 and value1 null is incomplete; operator "exists" with
   * both values null is complete.
   */
  public boolean isIncomplete() {
    // checks for the presence of mandatory attributes
    if (operator == null || dataType == null || name == null) {
      return true;
    }

    // if operator is not "exists" than check for null values
    return (!operator.equals("exists") && value == null)
        || (operator.equals("between") && value1 == null);
  }

  public void fromJson(JSONObject json) throws JSONException {
    setName(json.getString("name"));
    // Must run before setValueType and setValue, which both call operator.equals and would throw
    // NullPointerException on a null operator.
    setOperator(json.getString("operator"));
    setDataType(json.getString("data_type"));
    // optString without a default yields an empty string for a missing key, which
    // ConditionEvaluator treats as no date part.
    setExtractType(json.optString("extract_type"));
    setValueType(json.optString("value_type", null));
    setCaseSensitive(json.optBoolean("case_sensitive", false));
    setNegate(json.optBoolean("negate", false));
    setValue(json.opt("value"));
    setValue1(json.opt("value1"));
    // A missing key gives an empty string here, which setArrayFilterType ignores, so the field
    // keeps its previous value.
    setArrayFilterType(json.optString("array_filter_type"));
    setDynamicValue(json.optBoolean("is_dynamic_value", false));
    if(json.has("dynamic_attribute_type")) {
    setDynamicAttributeType(json.getString("dynamic_attribute_type"));
  }
  }

  /**
   * Only "all_of" and "any_of" are stored; any other string leaves the previous value (null on a
   * new instance), and a null argument throws NullPointerException.
   */
  public void setArrayFilterType(String arrayFilterType) {
    if (arrayFilterType.equals("all_of")) {
      this.arrayFilterType = "all_of";
    }

    if (arrayFilterType.equals("any_of")) {
      this.arrayFilterType = "any_of";
    }
  }

  public void setCaseSensitive(Boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }
  
  public void setDynamicAttributeType(String dynamicAttributeType) {
    this.dynamicAttributeType = dynamicAttributeType;
  }

  public void setExtractType(String extractType) { this.extractType = extractType; }

  public void setDynamicValue(Boolean dynamicValue) {this.dynamicValue = dynamicValue; }

  public void setName(String name) {
    this.name = name;
  }

  public void setNegate(Boolean negate) {
    this.negate = negate;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }

  /**
   * For "today", any given value is replaced with Integer 0, so isIncomplete never finds the value
   * missing for that operator.
   */
  public void setValue(Object value) {
    // set value 0 for today operator
    this.value = operator.equals("today") ? 0 : value;
  }

  public void setValue1(Object value1) {
    this.value1 = value1;
  }

  public void setValueType(String valueType) {
    // set default value type
    String defaultType = "absolute";
    String type = valueType == null ? defaultType : valueType;
    // "inTheNext" overrides any value type, even an explicit one, with "relative_future";
    // otherwise a null value type becomes "absolute".
    this.valueType = operator.equals("inTheNext") ? "relative_future" : type;
  }
}
