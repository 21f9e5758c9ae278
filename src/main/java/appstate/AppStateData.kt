package appstate

import sdk.data.AppStateInfo
import app.event.AppState

/**
 * Represents the data associated with an application state change.
 *
 * @param state The new application state.
 * @param data Data associated with the state change.
 */
internal class AppStateData(
    val state: AppStateType,
    data: AppStateInfo
) : AppState(shouldHandleAsync = true, data = data) {

    /**
     * Lists shouldHandleAsync, which is always true for this type because the constructor fixes
     * it.
     */
    override fun toString(): String {
        return "AppStateData(state=$state, shouldHandleAsync=$shouldHandleAsync, data=$data)"
    }
}
