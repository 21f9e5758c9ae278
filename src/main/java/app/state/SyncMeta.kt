package app.state

import org.json.JSONObject
import utils.jsonToMap

/** The user identity a state change reports, as the in-app meta sync reads it. */
internal class SyncMeta(val syncAttributes: SyncAttributes?)

internal class SyncAttributes(private val data: JSONObject) {
    fun getMap(key: String): Map<String, Any?>? = data.optJSONObject(key)?.jsonToMap()

    fun getString(key: String): String? = data.optString(key).ifEmpty { null }
}
