package app.criteria

/** A number of an array attribute; between includes both bounds. */
data class NumberDataType(private val value: Double) {
    fun isGreaterThan(expected: Double): Boolean = value > expected
    fun isLessThan(expected: Double): Boolean = value < expected
    fun isBetween(min: Double, max: Double): Boolean = value in min..max
    fun isEqualTo(expected: Double): Boolean = value == expected
}
