package app.core.mapper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonActionBuilder(
    json: JSONObject? = null,
) {
    private val json: JSONObject = json ?: JSONObject()

    fun putBoolean(
        key: String,
        value: Boolean
    ): JsonActionBuilder {
        json.put(key, value)
        return this
    }

    fun putInt(
        key: String,
        value: Int
    ): JsonActionBuilder {
        json.put(key, value)
        return this
    }

    @Throws(JSONException::class)
    fun putLong(
        key: String,
        value: Long
    ): JsonActionBuilder {
        json.put(key, value)
        return this
    }

    fun putString(
        key: String,
        value: String?
    ): JsonActionBuilder {
        json.put(key, value)
        return this
    }

    @Throws(JSONException::class)
    fun putArray(
        key: String,
        value: JSONArray
    ): JsonActionBuilder {
        json.put(key, value)
        return this
    }

    @Throws(JSONException::class)
    fun putObject(
        key: String,
        value: JSONObject
    ): JsonActionBuilder {
        json.put(key, value)
        return this
    }

    fun build(): JSONObject = json
}
