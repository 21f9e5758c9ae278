/*
 * A dismiss action with no fields; toString adds only the base text.
 */
package actions

import app.action.Action
import app.actiontype.ActionType

class DismissAction(
    actionType: ActionType
) : Action(actionType) {

    override fun toString(): String {
        return "DismissAction() ${super.toString()}"
    }
}
