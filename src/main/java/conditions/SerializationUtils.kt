/*
 * Holds a JSON decoding helper and a case-folding helper, plus a String extension that forwards to
 * the case-folding helper.
 */
package conditions

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

internal object SerializationUtils {

    /**
     * Decodes a JsonElement object with the given serializer
     */
    @OptIn(ExperimentalSerializationApi::class)
    fun deserialize(serializer: KSerializer<Any>, value: JsonElement): Any {
        // A new Json instance is configured on each call; explicitNulls = false is what needs the
        // experimental opt-in.
        return Json {
            encodeDefaults = true
            explicitNulls = false
        }.decodeFromJsonElement(
            serializer,
            value
        )
    }

    /**
     * With keepCase true the value is returned unchanged; otherwise "ABC" becomes "abc".
     */
    fun lowercaseUnless(value: String, keepCase: Boolean) = if (keepCase) value else value.lowercase()
}

/** The extension form the criteria and evaluators call. */
internal fun String.lowercaseUnless(keepCase: Boolean) = SerializationUtils.lowercaseUnless(this, keepCase)
