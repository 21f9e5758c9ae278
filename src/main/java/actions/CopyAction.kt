/*
 * Carries text to copy and an optional message defaulting to empty; toString prints the message
 * unquoted, so null shows as null.
 */
package actions

import app.action.Action
import app.actiontype.ActionType

class CopyAction(
    actionType: ActionType,
    val message: String? = "",
    val textToCopy: String
) : Action(actionType) {

    override fun toString(): String {
        return "CopyAction(message=$message, textToCopy='$textToCopy') ${super.toString()}"
    }
}
