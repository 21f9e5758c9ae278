/*
 * State data carrying app state info, passed to StateData with its async flag.
 */
package app.event

import sdk.model.StateData
import sdk.data.AppStateInfo

open class AppState(shouldHandleAsync: Boolean, data: AppStateInfo) : StateData(shouldHandleAsync, data)
