package app.action

import app.actiontype.ActionType

/**
 * Base of the in-app click actions; [actionType] tells which one it is.
 */
open class Action(val actionType: ActionType) {

    override fun toString(): String {
        return "Action(actionType=$actionType)"
    }
}
