/*
 * Internal action for a widget id whose text content is mutable, starting null until set after
 * construction.
 */
package actions

import app.action.Action
import app.actiontype.ActionType

internal class SetTextAction(
    actionType: ActionType,
    val widgetId: Int,
) : Action(actionType) {

    var content: String? = null

    override fun toString(): String {
        return "SetTextAction(widgetId=$widgetId, content=$content) ${super.toString()}"
    }
}
