/*
 * Describes something to track: a TrackType, a nullable value, a name and an attribute map;
 * toString lists all four before the base Action text.
 */
package actions

import app.action.Action
import app.actiontype.ActionType
import app.campaign.TrackType

class TrackAction(
    actionType: ActionType,
    val trackType: TrackType,
    val value: String?,
    val name: String,
    val attributes: Map<String, Any>,
) : Action(actionType) {

    override fun toString(): String {
        return "TrackAction(trackType=$trackType, value=$value, name=$name, attributes=$attributes) ${super.toString()}"
    }
}
