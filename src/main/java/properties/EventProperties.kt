package properties

import org.json.JSONObject

/** The attributes of an event an app or module tracks. */
class EventProperties {
    internal val attributes = JSONObject()
    internal var isNonInteractive = false
        private set

    fun addAttribute(name: String, value: Any) = apply { attributes.put(name, value) }

    fun put(name: String, value: Any) = addAttribute(name, value)

    fun setNonInteractive() = apply { isNonInteractive = true }

    fun build() = this
}
