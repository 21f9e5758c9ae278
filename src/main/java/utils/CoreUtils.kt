/*
 * Shared core helpers: a unique-id attribute constant and its mapping, a value's data type by
 * runtime class, the application context, and epoch millis as a Date.
 */
package utils

import android.content.Context
import java.util.Date
import model.DataType
import org.json.JSONArray

object Constants {
    const val USER_ATTRIBUTE_UNIQUE_ID = "USER_ATTRIBUTE_UNIQUE_ID"

    /** The identifier each user attribute stands for. */
    val USER_ATTRIBUTE_UNIQUE_ID_MAPPING = mapOf(USER_ATTRIBUTE_UNIQUE_ID to "uid")
}

object DataTypeUtils {
    /**
     * Any other runtime type, such as a JSONObject, falls back to STRING.
     */
    fun getAttributeInternalDataType(value: Any): DataType = when (value) {
        is String -> DataType.STRING
        is Number -> DataType.NUMBER
        is Boolean -> DataType.BOOLEAN
        is Date -> DataType.DATE
        is JSONArray, is Array<*>, is Collection<*> -> DataType.ARRAY
        else -> DataType.STRING
    }
}

fun Context.appContext(): Context = applicationContext

fun Long.toDate() = Date(this)
