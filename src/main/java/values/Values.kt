package values

/** A value the SDK reads; [isValid] says whether it could be read. */
data class DataValue<T>(val value: T?, val isValid: Boolean = value != null)

/** A value with the time it was read at. */
data class TimedValue<T>(val value: DataValue<T>?, val timestamp: Long)

fun isValid(value: DataValue<*>?): Boolean = value?.isValid == true
