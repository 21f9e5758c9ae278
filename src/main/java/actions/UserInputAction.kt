/*
 * Ties a UserInputType and widget id to nested actions; toString prints the nested list through
 * each action's own toString, then the base text.
 */
package actions

import app.action.Action
import app.actiontype.ActionType
import app.campaign.UserInputType

class UserInputAction(
    actionType: ActionType,
    val userInputType: UserInputType,
    val widgetId: Int,
    val actions: List<Action>,
) : Action(actionType) {

    override fun toString(): String {
        return "UserInputAction(userInputType=$userInputType, widgetId=$widgetId, actions=$actions) ${super.toString()}"
    }
}
