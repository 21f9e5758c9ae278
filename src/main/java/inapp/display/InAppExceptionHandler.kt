package inapp.display

import campaign.payload.HtmlCampaignPayload
import model.SdkInstance

/**
 * Logs a failure to build an HTML in-app's web view.
 */
internal object InAppExceptionHandler {
    fun handleException(throwable: Throwable, payload: HtmlCampaignPayload, sdkInstance: SdkInstance) {
        sdkInstance.logger.log(1, throwable) {
            "InApp_9.1.1_InAppExceptionHandler handleException() : web view failed for ${payload.campaignId}"
        }
    }
}
