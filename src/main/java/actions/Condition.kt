/*
 * Pairs a JSON attribute object with a list of actions.
 */
package actions

import app.action.Action
import org.json.JSONObject

data class Condition(
    val conditionAttribute: JSONObject,
    val actions: List<Action>
)
