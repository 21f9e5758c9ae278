package app.campaign

import app.action.Action

/**
 * Data of a click event on an in-app campaign
 *
 * @property action for an in-app "click" event
 */

class ClickData(
    baseData: InAppBaseData,
    val action: Action
) : InAppBaseData(baseData) {
    /**
     * Campaign and account come from the wrapped base data passed in.
     */
    override fun toString(): String {
        return "ClickData(accountMeta=$accountMeta, campaignData=$campaignData, action=$action)"
    }
}
