package sdk.data

import org.json.JSONObject

/** What a state change carries to its observers. */
class AppStateInfo(val data: JSONObject) {
    override fun toString() = data.toString()
}

object AppStateInfoFactory {
    fun create(build: JSONObject.() -> Unit = {}) = AppStateInfo(JSONObject().apply(build))
    fun empty() = AppStateInfo(JSONObject())
}
