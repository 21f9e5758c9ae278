/*
 * Carries the text to share; toString quotes it before the base Action text.
 */
package actions

import app.action.Action
import app.actiontype.ActionType

class ShareAction(
    actionType: ActionType,
    val shareText: String
) : Action(actionType) {

    override fun toString(): String {
        return "ShareAction(shareText='$shareText') ${super.toString()}"
    }
}
