/*
 * Parses a widget's JSON action list into typed Action objects. actionsFromJson walks the array
 * and passes each object to actionFromJson, dropping any that come back null. actionFromJson picks
 * the subclass from "action_type" and reads that type's fields. Rating-change, user-input and
 * condition actions recurse back into actionsFromJson for their nested lists.
 */
package actions

import app.action.Action
import app.actiontype.ActionType
import app.campaign.TrackType
import app.campaign.UserInputType
import org.json.JSONArray
import org.json.JSONObject

/**
 * The actions of a widget, as the payload lists them under "actions"; an action of an unknown
 * type is left out.
 */
internal fun actionsFromJson(array: JSONArray?): List<Action>? = array?.let {
    (0 until it.length()).mapNotNull { i -> actionFromJson(it.getJSONObject(i)) }
}

private fun actionFromJson(json: JSONObject): Action? {
    // A missing "action_type" reads as an empty string, and an unmatched one finds no entry.
    // Either way the action is skipped with null rather than failing the list.
    val type = ActionType.entries.find { it.name == json.optString("action_type") } ?: return null
    return when (type) {
        ActionType.DISMISS -> DismissAction(type)
        // Required fields use getString and throw JSONException when absent, which ends the whole
        // list parse. The optional message uses optString, so a missing one becomes an empty
        // string.
        ActionType.COPY_TEXT -> CopyAction(type, json.optString("message"), json.getString("text"))
        ActionType.SHARE -> ShareAction(type, json.getString("text"))
        ActionType.CALL -> CallAction(type, json.getString("phone"))
        ActionType.SMS -> SmsAction(type, json.getString("phone"), json.getString("message"))
        // An empty or missing "value" becomes null, and attributes are copied key by key into a
        // map that is empty when absent. An unknown track_type makes valueOf throw.
        ActionType.TRACK_DATA -> TrackAction(
            type, TrackType.valueOf(json.getString("track_type")), json.optString("value").ifEmpty { null },
            json.getString("name"), json.optJSONObject("attributes")?.let { attributes ->
                attributes.keys().asSequence().associateWith { attributes.get(it) }
            } ?: emptyMap()
        )
        ActionType.SET_TEXT -> SetTextAction(type, json.getInt("widget_id"))
        ActionType.RATING_CHANGE -> RatingChangeAction(type, actionsFromJson(json.optJSONArray("actions")).orEmpty())
        ActionType.USER_INPUT -> UserInputAction(
            type, UserInputType.valueOf(json.getString("input_type")), json.getInt("widget_id"),
            actionsFromJson(json.optJSONArray("actions")).orEmpty()
        )
        ActionType.NAVIGATE_SETTINGS -> NavigateToSettingsAction(type)
        // Each condition pairs its "attribute" object with its own nested actions. A missing
        // nested list gives an empty list, but a missing "conditions" array or "widget_id" throws.
        ActionType.CONDITION_ACTION -> ConditionAction(
            type, json.getJSONArray("conditions").let { conditions ->
                (0 until conditions.length()).map {
                    val condition = conditions.getJSONObject(it)
                    Condition(condition.getJSONObject("attribute"), actionsFromJson(condition.optJSONArray("actions")).orEmpty())
                }
            }, json.getInt("widget_id")
        )
    }
}
