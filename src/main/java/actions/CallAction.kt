/*
 * Carries a phone number for a call; toString prefixes it to Action's own text.
 */
package actions

import app.action.Action
import app.actiontype.ActionType

class CallAction(
    actionType: ActionType,
    val phoneNumber: String
) : Action(actionType) {

    override fun toString(): String {
        return "CallAction(phoneNumber='$phoneNumber') ${super.toString()}"
    }
}
