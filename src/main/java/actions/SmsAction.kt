/*
 * Carries a phone number and message for an SMS; toString quotes both before the base text.
 */
package actions

import app.action.Action
import app.actiontype.ActionType

class SmsAction(
    actionType: ActionType,
    val phoneNumber : String,
    val message: String
) : Action(actionType) {

    override fun toString(): String {
        return "SmsAction(phoneNumber='$phoneNumber', message='$message') ${super.toString()}"
    }
}
