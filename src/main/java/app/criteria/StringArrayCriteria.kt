package app.criteria

import filtering.ArrayFilterType

class StringArrayCriteria(val values: List<StringDataType>) {
    /**
     * Checks if stored values match the startsWith criteria based on filter type
     */
    fun matchesStartingWith(
        expectedValues: String,
        arrayFilterType: ArrayFilterType
    ): Boolean {
        // ALL_OF returns on the first value that does not start with the text, and ANY_OF on the
        // first that does; other filter types only loop.
        for (f in values) {
            when (arrayFilterType) {
                ArrayFilterType.ALL_OF -> if (!f.startsWith(expectedValues)) return false
                ArrayFilterType.ANY_OF -> if (f.startsWith(expectedValues)) return true
                else -> { /* handled at the end */ }
            }
        }
        // An empty list gives true for ALL_OF and false for ANY_OF or any other type.
        return arrayFilterType == ArrayFilterType.ALL_OF
    }

    /**
     * Checks if stored values match the endsWith criteria based on filter type
     */
    fun matchesEndingWith(
        expectedValues: String,
        arrayFilterType: ArrayFilterType
    ): Boolean {
        for (f in values) {
            when (arrayFilterType) {
                ArrayFilterType.ALL_OF -> if (!f.endsWith(expectedValues)) return false
                ArrayFilterType.ANY_OF -> if (f.endsWith(expectedValues)) return true
                else -> { /* handled at the end */ }
            }
        }
        // Same fall-through rule: true only for ALL_OF when nothing failed.
        return arrayFilterType == ArrayFilterType.ALL_OF
    }

    /**
     * Checks if stored values match the exactly criteria based on filter type
     */
    fun matchesExactly(
        expectedValues: String,
        arrayFilterType: ArrayFilterType
    ): Boolean {
        for (f in values) {
            when (arrayFilterType) {
                ArrayFilterType.ALL_OF -> if (!f.isEqualTo(expectedValues)) return false
                ArrayFilterType.ANY_OF -> if (f.isEqualTo(expectedValues)) return true
                else -> { /* handled at the end */ }
            }
        }
        // Case handling comes from each StringDataType; expectedValues is passed unchanged.
        return arrayFilterType == ArrayFilterType.ALL_OF
    }

    /**
     * Checks if stored values match the containing criteria based on filter type
     */
    fun matchesContaining(
        expectedValues: String,
        arrayFilterType: ArrayFilterType
    ): Boolean {
        for (f in values) {
            when (arrayFilterType) {
                ArrayFilterType.ALL_OF -> if (!f.contains(expectedValues)) return false
                ArrayFilterType.ANY_OF -> if (f.contains(expectedValues)) return true
                else -> { /* handled at the end */ }
            }
        }
        // Same empty-list rule: an empty list with ALL_OF matches any expected text.
        return arrayFilterType == ArrayFilterType.ALL_OF
    }
}
