/*
 * A state change's data, flagged for handling asynchronously or not.
 */
package sdk.model

import sdk.data.AppStateInfo

open class StateData(val shouldHandleAsync: Boolean, val data: AppStateInfo)
