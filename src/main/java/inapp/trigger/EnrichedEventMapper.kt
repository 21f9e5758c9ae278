/*
 * Converts an EnrichedEvent to and from JSON under the keys enrichedEventName and
 * enrichedEventAttribute. The helpers are static so Java callers can use them directly.
 */
package inapp.trigger

import model.EnrichedEvent
import org.json.JSONObject

abstract class EnrichedEventMapper {
    companion object {
        @JvmStatic
        fun enrichedEventToJson(enrichedEvent: EnrichedEvent?): JSONObject {
            // A null event becomes an empty object, which enrichedEventFromJson turns back into
            // null because the name key is absent.
            if (enrichedEvent == null) {
                return JSONObject()
            }
            return JSONObject().put("enrichedEventName", enrichedEvent.name)
                .put("enrichedEventAttribute", enrichedEvent.attributes)
        }

        @JvmStatic
        fun enrichedEventFromJson(event: JSONObject): EnrichedEvent? {
            if (!event.has("enrichedEventName")) {
                return null
            }
            val enrichedEventName = event.getString("enrichedEventName")
            // A missing or non-object attribute value falls back to an empty object.
            val enrichedAttribute = event.optJSONObject("enrichedEventAttribute") ?: JSONObject()
            return EnrichedEvent(enrichedEventName, enrichedAttribute)
        }
    }
}
