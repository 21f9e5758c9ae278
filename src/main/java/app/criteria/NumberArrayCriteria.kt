package app.criteria

import filtering.ArrayFilterType

class NumberArrayCriteria(val values: List<NumberDataType>) {
    /**
     * Checks if stored values match the 'greater than' criteria based on filter type
     */
    fun matchesGreaterThan(
        comparedValue: Double,
        arrayFilterType: ArrayFilterType
    ): Boolean {
        // ALL_OF stops at the first value that fails and ANY_OF stops at the first that passes;
        // any other filter type scans the whole list without effect.
        for (t in values) {
            when (arrayFilterType) {
                ArrayFilterType.ALL_OF -> if (!t.isGreaterThan(comparedValue)) return false
                ArrayFilterType.ANY_OF -> if (t.isGreaterThan(comparedValue)) return true
                else -> { /* handled at the end */ }
            }
        }
        // Reached only when no early return fired. An empty list therefore gives true for ALL_OF
        // and false for ANY_OF. For example [] with ALL_OF and 5.0 is true. Any other filter type
        // always gives false.
        return arrayFilterType == ArrayFilterType.ALL_OF
    }

    /**
     * Checks if stored values match the 'less than' criteria based on filter type
     */
    fun matchesLessThan(
        comparedValue: Double,
        arrayFilterType: ArrayFilterType
    ): Boolean {
        for (t in values) {
            when (arrayFilterType) {
                ArrayFilterType.ALL_OF -> if (!t.isLessThan(comparedValue)) return false
                ArrayFilterType.ANY_OF -> if (t.isLessThan(comparedValue)) return true
                else -> { /* handled at the end */ }
            }
        }
        // Same outcome rule as matchesGreaterThan: ALL_OF is true only if no value failed, and
        // ANY_OF or other types are false.
        return arrayFilterType == ArrayFilterType.ALL_OF
    }

    /**
     * Checks if stored values match the 'between' criteria based on filter type
     */
    fun matchesBetween(
        minComparedValue: Double,
        maxComparedValue: Double,
        arrayFilterType: ArrayFilterType
    ): Boolean {
        for (t in values) {
            when (arrayFilterType) {
                ArrayFilterType.ALL_OF -> if (!t.isBetween(minComparedValue, maxComparedValue)) return false
                ArrayFilterType.ANY_OF -> if (t.isBetween(minComparedValue, maxComparedValue)) return true
                else -> { /* handled at the end */ }
            }
        }
        // Bound inclusiveness comes from NumberDataType.isBetween, not from this loop.
        return arrayFilterType == ArrayFilterType.ALL_OF
    }

    /**
     * Checks if stored values match the 'equal to' criteria based on filter type
     */
    fun matchesEqualTo(
        comparedValue: Double,
        arrayFilterType: ArrayFilterType
    ): Boolean {
        for (t in values) {
            when (arrayFilterType) {
                ArrayFilterType.ALL_OF -> if (!t.isEqualTo(comparedValue)) return false
                ArrayFilterType.ANY_OF -> if (t.isEqualTo(comparedValue)) return true
                else -> { /* handled at the end */ }
            }
        }
        // An empty list with ALL_OF matches every comparedValue.
        return arrayFilterType == ArrayFilterType.ALL_OF
    }
}
