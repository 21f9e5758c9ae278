/*
 * Wraps a string and tests it against expected text after normalizing it through lowercaseUnless
 * with isCaseSensitive. The expected argument is used unchanged, so callers must pass it already
 * in the matching form.
 */
package app.criteria

import conditions.lowercaseUnless

data class StringDataType(
    private val value: String,
    private val isCaseSensitive: Boolean
) {
    fun startsWith(expected: String): Boolean = getNormalizedValue().startsWith(expected)
    fun endsWith(expected: String): Boolean = getNormalizedValue().endsWith(expected)
    fun isEqualTo(expected: String): Boolean = getNormalizedValue() == expected
    fun contains(expected: String): Boolean = getNormalizedValue().contains(expected)

    fun getNormalizedValue(): String = value.lowercaseUnless(isCaseSensitive)
}
