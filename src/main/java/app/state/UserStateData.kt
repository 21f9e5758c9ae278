package app.state

import sdk.data.AppStateInfo
import sdk.model.StateData

/**
 * Pairs a UserState with the payload sent to state observers. shouldHandleAsync is forwarded to
 * StateData as given.
 */
internal class UserStateData(
    val state: UserState,
    shouldHandleAsync: Boolean,
    data: AppStateInfo
) : StateData(shouldHandleAsync, data) {

    override fun toString(): String {
        return "UserStateData(state=$state, shouldHandleAsync=$shouldHandleAsync, data=$data)"
    }
}
