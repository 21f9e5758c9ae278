/*
 * Tests the Kotlin filter engine on one attribute condition at a time. filter() wraps the given
 * fields into a JSON condition on the attribute attr and decodes it into an AttributeFilter.
 * evaluate() runs that filter against an object that holds attr with the given JSON value. The
 * cases cover each data type, array filters with and without all_of, relative and absolute dates,
 * absent attributes with negation, and the string operators exists and empty.
 */
package conditions

import app.filter.AttributeFilter
import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Kotlin engine, its filter decoded from JSON through SerializationUtils. */
class FilterConditionEvaluatorTest {

    /**
     * The cast lets the generic deserialize accept the AttributeFilter serializer; its result is
     * cast back to AttributeFilter.
     */
    @Suppress("UNCHECKED_CAST")
    private fun filter(fields: String) = SerializationUtils.deserialize(
        AttributeFilter.serializer() as KSerializer<Any>,
        Json.parseToJsonElement("{\"name\":\"attr\",$fields}")
    ) as AttributeFilter

    private fun evaluate(fields: String, value: String) =
        FilterConditionEvaluator(filter(fields)).evaluate(Json.parseToJsonElement("{\"attr\":$value}").jsonObject)

    @Test
    fun aStringFilterMatchesTheTrackedAttribute() {
        val fields = """"data_type":"string","operator":"is","value":"Paris""""
        // Without case_sensitive the comparison ignores case, so paris matches Paris while Lyon
        // does not.
        assertTrue(evaluate(fields, "\"paris\""))
        assertFalse(evaluate(fields, "\"Lyon\""))
    }

    @Test
    fun eachDataTypeHasItsEvaluator() {
        assertTrue(evaluate(""""data_type":"bool","operator":"is","value":true""", "true"))
        assertFalse(evaluate(""""data_type":"bool","operator":"is","value":true""", "false"))
        // between includes its upper bound, so 5 lies within 1..5.
        assertTrue(evaluate(""""data_type":"double","operator":"between","value":1,"value1":5""", "5"))
        // in compares numbers by value, so 4.0 matches the listed 4.
        assertTrue(evaluate(""""data_type":"double","operator":"in","value":[2,4]""", "4.0"))
        // 4 is not less than 1.
        assertFalse(evaluate(""""data_type":"double","operator":"lessThan","value":1""", "4"))
        // Without all_of one matching element is enough, and case is ignored: red starts with Re.
        assertTrue(evaluate(""""data_type":"array_string","operator":"startsWith","value":"Re"""", "[\"red\",\"blue\"]"))
        // all_of needs every element to match; dark has no e, so the filter fails.
        assertFalse(evaluate(""""data_type":"array_string","operator":"contains","value":"e","array_filter_type":"all_of","case_sensitive":true""", "[\"Red\",\"dark\"]"))
        // With all_of, both 3 and 8 exceed 2.
        assertTrue(evaluate(""""data_type":"array_double","operator":"greaterThan","value":2,"array_filter_type":"all_of"""", "[3,8]"))
        // Neither element equals 2.
        assertFalse(evaluate(""""data_type":"array_double","operator":"is","value":2""", "[3,8]"))
    }

    @Test
    fun inOnArraysAnswersAsTheJavaEngine() {
        // Without all_of, one shared element (12) is enough; with all_of every element must be
        // listed, and 3 is not.
        assertTrue(evaluate(""""data_type":"array_double","operator":"in","value":[12,99]""", "[3,12]"))
        assertFalse(evaluate(""""data_type":"array_double","operator":"in","value":[12,99],"array_filter_type":"all_of"""", "[3,12]"))
        // in on string arrays ignores case, so RED matches Red.
        assertTrue(evaluate(""""data_type":"array_string","operator":"in","value":["Red","blue"]""", "[\"RED\",\"x\"]"))
    }

    @Test
    fun datesAreAbsoluteOrDaysFromNow() {
        val now = "\"${Instant.now()}\""
        // relative_past 0 is today, and now falls on that day.
        assertTrue(evaluate(""""data_type":"datetime","operator":"on","value":"0","value_type":"relative_past"""", now))
        // Now is after the day three days back.
        assertTrue(evaluate(""""data_type":"datetime","operator":"after","value":"3","value_type":"relative_past"""", now))
        // Now is before the day two days ahead.
        assertTrue(evaluate(""""data_type":"datetime","operator":"before","value":"2","value_type":"relative_future"""", now))
        // An absolute date: now is not before 2020.
        assertFalse(evaluate(""""data_type":"datetime","operator":"before","value":"2020-01-01T12:00:00Z"""", now))
        // A relative_future range of 1 to 1 is tomorrow alone, and an attribute 86 400 s ahead
        // falls on it.
        assertTrue(evaluate(""""data_type":"datetime","operator":"between","value":"1","value1":"1","value_type":"relative_future"""", "\"${Instant.now().plusSeconds(86_400)}\""))
    }

    @Test
    fun absentAttributesAndNegation() {
        // With attr absent, exists is false, and negate turns that into true.
        assertTrue(FilterConditionEvaluator(filter(""""data_type":"string","operator":"exists","negate":true""")).evaluate(Json.parseToJsonElement("{}").jsonObject))
        // A negated is on an absent attribute stays false; negate does not invert a missing value
        // here.
        assertFalse(FilterConditionEvaluator(filter(""""data_type":"string","operator":"is","value":"a","negate":true""")).evaluate(Json.parseToJsonElement("{}").jsonObject))
        // A null attributes object, unlike an empty one, gives true for the same negated filter.
        assertTrue(FilterConditionEvaluator(filter(""""data_type":"string","operator":"is","value":"a","negate":true""")).evaluate(null))
        // A present value that fails the condition is turned into a match by negate.
        assertTrue(evaluate(""""data_type":"string","operator":"is","value":"a","negate":true""", "\"b\""))
        // A filter without data_type gives false, even for exists on a present value.
        assertFalse(evaluate(""""operator":"exists"""", "\"b\""))
    }

    @Test
    fun stringExistsAndEmptyAnswerWithOrWithoutAValue() {
        // exists ignores the given value and holds for any present string.
        assertTrue(evaluate(""""data_type":"string","operator":"exists","value":"x"""", "\"b\""))
        // empty holds for a string made only of spaces.
        assertTrue(evaluate(""""data_type":"string","operator":"empty"""", "\"  \""))
        assertFalse(evaluate(""""data_type":"string","operator":"empty"""", "\"b\""))
        // Each listed suffix is tried without regard to case, and Paris ends with is.
        assertTrue(evaluate(""""data_type":"string","operator":"endsWithInTheFollowing","value":["X","IS"]""", "\"Paris\""))
        // greaterThan on strings gives false, even though b sorts after a.
        assertFalse(evaluate(""""data_type":"string","operator":"greaterThan","value":"a"""", "\"b\""))
    }
}
