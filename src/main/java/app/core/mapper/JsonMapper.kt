/*
 * Converts recursively, so nested maps, lists and org.json values become nested kotlinx elements.
 */
package app.core.mapper

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONArray
import org.json.JSONObject

/** Turns plain values, maps, lists and org.json values into kotlinx JSON. */
object JsonMapper {
    /**
     * Anything that does not convert to an object, such as a list or a string, gives an empty
     * JsonObject.
     */
    fun toJsonObject(value: Any?): JsonObject = toJsonValue(value) as? JsonObject ?: JsonObject(emptyMap())

    fun toJsonValue(value: Any?): JsonElement = when (value) {
        // JSONObject.NULL becomes JsonNull, not a string. Map keys are turned into strings with
        // toString, and any other type falls back to its toString text.
        null, JSONObject.NULL -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJsonValue(it.value) })
        is Iterable<*> -> JsonArray(value.map { toJsonValue(it) })
        is JSONObject -> JsonObject(value.keys().asSequence().associateWith { toJsonValue(value.opt(it)) })
        is JSONArray -> JsonArray((0 until value.length()).map { toJsonValue(value.opt(it)) })
        else -> JsonPrimitive(value.toString())
    }
}
