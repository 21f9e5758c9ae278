/*
 * Holds a list of Condition entries and a widget id; toString nests each Condition's data-class
 * text.
 */
package actions

import app.action.Action
import app.actiontype.ActionType

class ConditionAction(
    actionType: ActionType,
    val conditions: List<Condition>,
    val widgetId: Int
) : Action(actionType) {

    override fun toString(): String {
        return "ConditionAction(conditions=$conditions, widgetId=$widgetId) ${super.toString()}"
    }
}
