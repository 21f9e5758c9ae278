/*
 * Turns an empty JSON source into null; any other value passes through.
 */
package sdk.serialization

import org.json.JSONObject

object SourceSerializer {
    fun toJsonObject(source: JSONObject?): JSONObject? = source?.takeIf { it.length() > 0 }
}
