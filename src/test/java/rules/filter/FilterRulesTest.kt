/*
 * Drives the filter engine from JSON conditions. Each case parses a condition with
 * FilterCondition.fromJson, runs it through a ConditionEvaluator for a given time zone, and
 * asserts whether an attribute value matches. The last tests pass the same conditions to
 * FilterValidator to check which inputs and filters it rejects. The conditions cover strings,
 * doubles, booleans, arrays and datetimes, including negation, any-of and all-of array matching,
 * relative days and extracted date parts.
 */
package rules.filter

import java.time.LocalDate
import java.time.ZoneOffset
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Java engine from the filter JSON, through ConditionEvaluator and FilterValidator. */
class FilterRulesTest {

    private val utc = TimeZone.getTimeZone("UTC")
    /**
     * Taken in UTC, like utc, so the relative-date cases count days in the same zone the evaluator
     * uses.
     */
    private val today = LocalDate.now(ZoneOffset.UTC)

    /**
     * Wraps the given JSON fields in an object with a fixed attribute name, so each test supplies
     * only data_type, operator, values and flags.
     */
    private fun condition(fields: String) = FilterCondition().apply { fromJson(JSONObject("{\"name\":\"attr\",$fields}")) }

    private fun matches(fields: String, input: Any?) = ConditionEvaluator(condition(fields), utc).matches(input)

    /**
     * Noon keeps the timestamp away from both day boundaries, so a whole number of days from today
     * lands on the intended date.
     */
    private fun noon(daysFromToday: Long) = "${today.plusDays(daysFromToday)}T12:00:00Z"

    @Test
    fun aStringFilterFromJsonMatchesTheAttributeValue() {
        // Without case_sensitive, is compares ignoring case, so paris matches Paris.
        val filter = """"data_type":"string","operator":"is","value":"Paris""""
        assertTrue(matches(filter, "paris"))
        assertFalse(matches(filter, "Lyon"))
    }

    @Test
    fun stringOperatorsFollowTheCaseFlag() {
        // Only an explicit case_sensitive true makes case count. The other string operators here
        // match across case, and empty treats whitespace-only input as empty.
        assertFalse(matches(""""data_type":"string","operator":"is","value":"Paris","case_sensitive":true""", "paris"))
        assertTrue(matches(""""data_type":"string","operator":"startsWith","value":"PA"""", "paris"))
        assertTrue(matches(""""data_type":"string","operator":"endsWith","value":"is"""", "Paris"))
        assertTrue(matches(""""data_type":"string","operator":"contains","value":"ari"""", "Paris"))
        assertTrue(matches(""""data_type":"string","operator":"empty","value":""""", "  "))
        assertTrue(matches(""""data_type":"string","operator":"exists"""", "x"))
        assertTrue(matches(""""data_type":"string","operator":"in","value":["Rome","Paris"]""", "PARIS"))
        assertTrue(matches(""""data_type":"string","operator":"containsInTheFollowing","value":["zz","ar"]""", "Paris"))
        assertFalse(matches(""""data_type":"string","operator":"startsWithInTheFollowing","value":["R","L"]""", "Paris"))
        // The in operator needs a JSON array value; a plain string value matches nothing, even
        // identical text.
        assertFalse(matches(""""data_type":"string","operator":"in","value":"Paris"""", "Paris"))
    }

    @Test
    fun doubleAndBoolOperators() {
        assertTrue(matches(""""data_type":"double","operator":"is","value":5""", 5.0))
        assertTrue(matches(""""data_type":"double","operator":"greaterThan","value":5""", "7"))
        assertFalse(matches(""""data_type":"double","operator":"lessThan","value":5""", 7))
        // between includes its upper bound, so 7 lies within 5..7.
        assertTrue(matches(""""data_type":"double","operator":"between","value":5,"value1":7""", 7))
        assertTrue(matches(""""data_type":"double","operator":"in","value":[1,2,3]""", 2))
        assertTrue(matches(""""data_type":"bool","operator":"is","value":true""", "TRUE"))
        assertFalse(matches(""""data_type":"bool","operator":"is","value":true""", false))
    }

    @Test
    fun arraysMatchAnyOrAllOfTheirValuesAndNegationMeansNoneMatches() {
        // With no array_filter_type, one matching element is enough, and all_of needs every
        // element, so startsWith r fails on blue. With negate the condition passes only when no
        // element matches, so lu inside blue makes it fail.
        val tags = JSONArray(listOf("Red", "blue"))
        assertTrue(matches(""""data_type":"array_string","operator":"is","value":"red"""", tags))
        assertFalse(matches(""""data_type":"array_string","operator":"startsWith","value":"r","array_filter_type":"all_of"""", tags))
        assertTrue(matches(""""data_type":"array_string","operator":"in","value":["blue","red"],"array_filter_type":"all_of"""", tags))
        assertFalse(matches(""""data_type":"array_string","operator":"contains","value":"lu","negate":true""", tags))
        assertTrue(matches(""""data_type":"array_string","operator":"is","value":"green","negate":true""", tags))
        val numbers = JSONArray(listOf(3, 8))
        assertTrue(matches(""""data_type":"array_double","operator":"greaterThan","value":5""", numbers))
        // For [3, 8], greaterThan 5 holds for 8 alone, which is enough for the default but not for
        // all_of.
        assertFalse(matches(""""data_type":"array_double","operator":"greaterThan","value":5,"array_filter_type":"all_of"""", numbers))
        assertTrue(matches(""""data_type":"array_double","operator":"between","value":1,"value1":9,"array_filter_type":"all_of"""", numbers))
        // With negate and all_of on [1] against in [8], no element is 8, so the condition matches.
        assertTrue(matches(""""data_type":"array_double","operator":"in","value":[8],"negate":true,"array_filter_type":"all_of"""", JSONArray(listOf(1))))
    }

    @Test
    fun absoluteDatesCompareDaysInTheTimeZone() {
        val filter = """"data_type":"datetime","value":"2024-05-01""""
        // Dates are compared by calendar day in the evaluator's zone. 23:30 UTC is still the first
        // of May in UTC but already the second in Tokyo, nine hours ahead, so on fails there.
        assertTrue(matches("$filter,\"operator\":\"on\"", "2024-05-01T23:30:00Z"))
        assertFalse(ConditionEvaluator(condition("$filter,\"operator\":\"on\""), TimeZone.getTimeZone("Asia/Tokyo")).matches("2024-05-01T23:30:00Z"))
        assertTrue(matches("$filter,\"operator\":\"before\"", "2024-04-30T10:00:00Z"))
        // before excludes the bound day itself, even earlier in that day.
        assertFalse(matches("$filter,\"operator\":\"before\"", "2024-05-01T10:00:00Z"))
        // A Long input is read as epoch milliseconds; 86_400_000 adds one day.
        assertTrue(matches("$filter,\"operator\":\"after\"", 1714608000000L + 86_400_000))
        assertTrue(matches("$filter,\"operator\":\"between\",\"value1\":\"2024-05-03\"", "2024-05-03T10:00:00Z"))
        assertTrue(matches(""""data_type":"datetime","operator":"exists"""", "2024-05-03"))
    }

    @Test
    fun relativeDatesCountDaysFromToday() {
        // today matches only the current UTC date.
        assertTrue(matches(""""data_type":"datetime","operator":"today"""", noon(0)))
        assertFalse(matches(""""data_type":"datetime","operator":"today"""", noon(-1)))
        val last3 = """"data_type":"datetime","operator":"inTheLast","value":3,"value_type":"relative_past""""
        // inTheLast 3 admits two days ago but not three, and inTheNext 3 works the same way
        // forward while needing no value_type.
        assertTrue(matches(last3, noon(-2)))
        assertFalse(matches(last3, noon(-3)))
        val next3 = """"data_type":"datetime","operator":"inTheNext","value":3"""
        assertTrue(matches(next3, noon(2)))
        assertFalse(matches(next3, noon(3)))
        // Relative before 3 matches a time earlier than three days ago.
        assertTrue(matches(""""data_type":"datetime","operator":"before","value":3,"value_type":"relative_past"""", noon(-4)))
        val pastRange = """"data_type":"datetime","operator":"between","value":2,"value1":5,"value_type":"relative_past""""
        // The past range 2 to 5 admits five days ago but not two, so the nearer bound is excluded.
        assertTrue(matches(pastRange, noon(-5)))
        assertFalse(matches(pastRange, noon(-2)))
    }

    @Test
    fun datePartsOfTheAttributeTime() {
        // Each extract_type takes one part of this time in UTC. The weekday is one of 1 or 3, and
        // the time reads as 1030 within 900..1030. The day of the month, 1, is before 2, the
        // month, 5, is after 4, and month and day together give 501.
        val wednesday = "2024-05-01T10:30:00Z"
        assertTrue(matches(""""data_type":"datetime","extract_type":"day_of_the_week","operator":"in","value":[1,3]""", wednesday))
        assertFalse(matches(""""data_type":"datetime","extract_type":"day_of_the_week","operator":"is","value":5""", wednesday))
        assertTrue(matches(""""data_type":"datetime","extract_type":"time_of_the_day","operator":"between","value":900,"value1":1030""", wednesday))
        assertTrue(matches(""""data_type":"datetime","extract_type":"day_of_the_month","operator":"before","value":2""", wednesday))
        assertTrue(matches(""""data_type":"datetime","extract_type":"month_of_the_year","operator":"after","value":4""", wednesday))
        assertTrue(matches(""""data_type":"datetime","extract_type":"date_month_of_the_year","operator":"on","value":501""", wednesday))
    }

    @Test
    fun negateInvertsAndAMissingValueMatchesOnlyWhenNegated() {
        // A null value fails every positive test, so exists fails and negate turns that into a
        // match; negate likewise turns a true is into false.
        assertFalse(matches(""""data_type":"string","operator":"exists"""", null))
        assertTrue(matches(""""data_type":"string","operator":"exists","negate":true""", null))
        assertFalse(matches(""""data_type":"double","operator":"is","value":5,"negate":true""", 5))
    }

    @Test
    fun validatorAcceptsAWellFormedFilterAndRejectsTheRest() {
        // validate returns true for a well-formed pair. It throws InvalidInputException for a
        // non-numeric input to double, for a scalar input to an array type, and for this
        // time-of-day case. A between lacking value1 is a fault of the filter and throws
        // InvalidFilterException.
        assertTrue(FilterValidator(condition(""""data_type":"double","operator":"is","value":5"""), 7).validate())
        assertThrows(InvalidInputException::class.java) {
            FilterValidator(condition(""""data_type":"double","operator":"is","value":5"""), "seven").validate()
        }
        assertThrows(InvalidInputException::class.java) {
            FilterValidator(condition(""""data_type":"array_string","operator":"is","value":"a""""), "a").validate()
        }
        assertThrows(InvalidInputException::class.java) {
            FilterValidator(condition(""""data_type":"datetime","extract_type":"time_of_the_day","operator":"on","value":2460"""), 0).validate()
        }
        assertThrows(InvalidFilterException::class.java) {
            FilterValidator(condition(""""data_type":"double","operator":"between","value":5"""), 7).validate()
        }
    }

    @Test
    fun aMissingValueTypeIsAbsoluteSoItsDateBoundsAreChecked() {
        // Without value_type the condition reads as absolute, so the validator tries soon as a
        // date and rejects the filter.
        val condition = condition(""""data_type":"datetime","operator":"on","value":"soon"""")
        assertEquals("absolute", condition.valueType)
        assertThrows(InvalidFilterException::class.java) { FilterValidator(condition, "2024-05-01").validate() }
    }
}
