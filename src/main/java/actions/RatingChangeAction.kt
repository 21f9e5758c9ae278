/*
 * Wraps a list of nested actions; toString recurses into each nested action's own toString.
 */
package actions

import app.action.Action
import app.actiontype.ActionType

class RatingChangeAction(
    actionType: ActionType,
    val actions: List<Action>
) : Action(actionType) {
    override fun toString(): String {
        return "RatingChangeAction(actions=$actions) ${super.toString()}"
    }
}
