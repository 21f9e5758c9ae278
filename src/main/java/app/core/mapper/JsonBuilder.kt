/*
 * Fluent wrapper that puts values into one JSONObject and returns itself so calls chain. build
 * returns that same object rather than a copy, so later puts still change what it returned.
 */
package app.core.mapper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonBuilder(
    json: JSONObject? = null,
) {
    /**
     * A passed-in object is written in place, so the caller's JSONObject sees every put.
     */
    private val json: JSONObject = json ?: JSONObject()

    fun putBoolean(
        key: String,
        value: Boolean
    ): JsonBuilder {
        json.put(key, value)
        return this
    }

    fun putInt(
        key: String,
        value: Int
    ): JsonBuilder {
        json.put(key, value)
        return this
    }

    @Throws(JSONException::class)
    fun putLong(
        key: String,
        value: Long
    ): JsonBuilder {
        json.put(key, value)
        return this
    }

    fun putString(
        key: String,
        value: String?
    ): JsonBuilder {
        // A null value removes the key instead of storing null, as org.json's put does.
        json.put(key, value)
        return this
    }

    @Throws(JSONException::class)
    fun putArray(
        key: String,
        value: JSONArray
    ): JsonBuilder {
        json.put(key, value)
        return this
    }

    @Throws(JSONException::class)
    fun putObject(
        key: String,
        value: JSONObject
    ): JsonBuilder {
        json.put(key, value)
        return this
    }

    fun build(): JSONObject = json
}
