/*
 * Module-internal action with no fields beyond its type; toString appends the base Action text.
 */
package actions

import app.action.Action
import app.actiontype.ActionType

internal class NavigateToSettingsAction(
    actionType: ActionType
) : Action(actionType) {
    override fun toString(): String {
        return "NavigateToSettingsAction() ${super.toString()}"
    }
}
