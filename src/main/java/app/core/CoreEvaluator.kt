/*
 * Stateless checks that decide whether tracked data is accepted: blocked unique ids, blacklisted
 * or empty attributes, changes in state and in attributes, staleness, expiry, denied screens,
 * non-interactive events and event order. Apart from a log tag the class holds no fields, so its
 * methods can be called in any order and from any thread.
 */
package app.core

import model.AttributeKey
import model.AttributeModel
import values.DataValue
import values.isValid
import values.TimedValue
import entity.AttributeEntity
import utils.toDate
import sdk.logging.Logger
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

internal class CoreEvaluator {

    private val tag = "Core_CoreEvaluator"

    fun isNotBlockedUniqueId(
        uniqueIdRegexList: Set<String>,
        trackedUniqueId: String
    ): Boolean {
        // A blank id is rejected before any pattern is checked, so "  " returns false even when
        // the list is empty.
        if (trackedUniqueId.isBlank()) {
            Logger.log(2) {
                "Unique Id cannot be empty. Not Accepted"
            }
            return false
        }
        // Each entry must match the whole id, as Pattern.matches does. A bad pattern is logged and
        // skipped, so the later entries are still checked.
        uniqueIdRegexList.forEach { blockedIdPattern ->
            try {
                // Because the whole id has to match, the pattern "test.*" blocks "test123" but not
                // "mytest".
                if (Pattern.matches(blockedIdPattern, trackedUniqueId)) {
                    return false
                }
            } catch (e: Throwable) {
                Logger.log(1, e) {
                    "$tag isValidUniqueId() : "
                }
            }
        }
        return true
    }

    fun isNotBlackListedAttribute(
        attribute: AttributeModel,
        blackListedAttribute: Set<String>
    ): Boolean {
        return !blackListedAttribute.contains(attribute.name)
    }

    /**
     * Only object arrays, the five primitive array types listed and JSONArray are checked. Any
     * other value, including a List, a ByteArray or null, yields false.
     */
    fun isEmptyArrayAttribute(attribute: AttributeModel) =
        when {
            attribute.value is Array<*> -> attribute.value.isEmpty()
            attribute.value is IntArray -> attribute.value.isEmpty()
            attribute.value is FloatArray -> attribute.value.isEmpty()
            attribute.value is DoubleArray -> attribute.value.isEmpty()
            attribute.value is ShortArray -> attribute.value.isEmpty()
            attribute.value is LongArray -> attribute.value.isEmpty()
            attribute.value is JSONArray -> attribute.value.length() == 0
            else -> false
        }

    /**
     * Logical implication: the result is false only when p is true and q is false.
     */
    fun implies(
        p: Boolean,
        q: Boolean
    ) = if (p) q else true

    /**
     * NAND: the result is false only when both p and q are true.
     */
    fun notBoth(
        p: Boolean,
        q: Boolean
    ) = !p || !q

    /**
     * True only when at least one side is invalid and either old is valid while new is not, or the
     * two differ. Two valid values always give false, and two equal invalid values also give
     * false.
     */
    fun isStateChanged(
        oldValue: DataValue<*>?,
        newValue: DataValue<*>?
    ):
            Boolean =
        (!isValid(oldValue) || !isValid(newValue))
                && ((isValid(oldValue) && !isValid(newValue))
                || ((!isValid(oldValue) || !isValid(newValue))
                && oldValue != newValue))

    fun isRecentEvent(
        mostRecentLocation: TimedValue<*>?,
        triggerTimeInSecs: Long
    ): Boolean {
        if (mostRecentLocation == null) return false
        if (!isValid(mostRecentLocation.value)) return false
        // Integer division truncates, so a difference of 3999 gives 3 and counts as recent, while
        // 4000 gives 4 and does not. A negative difference also counts as recent.
        val timeDiff = (triggerTimeInSecs - mostRecentLocation.timestamp.toDate().time) / 1000
        return timeDiff <= 3
    }

    fun isStale(
        oldAttribute: AttributeEntity?,
        newAttribute: AttributeEntity?,
        potentialDelay: Long
    ): Boolean {
        // A missing side, or a different name or category, is always treated as stale.
        if (newAttribute == null || oldAttribute == null) return true
        if (oldAttribute.name != newAttribute.name) return true
        if (oldAttribute.category != newAttribute.category) return true
        // A different value is stale whatever the times. An equal value is stale only when the new
        // timestamp plus the delay falls before the old one: for example new 100, delay 50 and old
        // 200 gives 150 < 200, which is stale.
        return oldAttribute.value != newAttribute.value ||
                newAttribute.timestamp + potentialDelay < oldAttribute.timestamp
    }

    fun isScreenAllowed(screenName: String, deniedScreenNames: Set<String>): Boolean {
        if (deniedScreenNames.isEmpty()) return true
        return !deniedScreenNames.contains(screenName)
    }

    internal fun isAttributeChanged(
        newAttribute: AttributeKey,
        oldAttribute: AttributeKey?,
        isAttributeUpdateCall: Boolean
    ): Boolean {
        // An update call always counts as changed. Otherwise only the name and the type are
        // compared, not the value.
        if (isAttributeUpdateCall) return true
        if (oldAttribute == null) return true
        if (newAttribute.name != oldAttribute.name) return true
        return newAttribute.type != oldAttribute.type
    }

    internal fun isExpired(timeInMillis: Long, relativeTimeInMillis: Long, currentTimeInMillis: Long): Boolean {
        // The comparison is strict, so 1000 + 500 against a current time of 1500 is not yet
        // expired.
        return timeInMillis + relativeTimeInMillis < currentTimeInMillis
    }

    fun isNotNonInteractiveEvent(dataPointString: String): Boolean {
        try {
            val payload = JSONObject(dataPointString)
            // A missing flag counts as interactive. A present flag counts as interactive only when
            // it is 0.
            return if (!payload.has("N_I_E")) true
            else payload.getInt("N_I_E") == 0
        } catch (e: Throwable) {
            sdk.logging.Logger.log(1, e) {
                "$tag isInteractiveEvent() : "
            }
            // Unparsable JSON, or a flag that is not an int, is logged and treated as interactive.
            return true
        }
    }

    fun isNotDuplicateInSequence(id: Long, eventId: Long): Boolean {
        // An id of -1 is accepted unconditionally. Otherwise eventId must be exactly one below id:
        // id 10 with eventId 9 passes, and eventId 8 fails.
        return (id == -1L) || (eventId == id - 1L)
    }
}
