package inapp.display

import android.content.Context
import config.InAppConfigMeta
import enums.DismissType
import inapp.cache.InAppCache
import model.SdkInstance

/**
 * The instance's in-app controller as the view layer reports to it.
 */
internal class InAppHelper(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.1.1_InAppHelper"

    val controller: InAppHelper get() = this

    /** An in-app left the screen [activityName]: it is no longer showing. */
    fun onDismiss(inAppConfigMeta: InAppConfigMeta, activityName: String, context: Context) {
        sdkInstance.logger.log { "$tag onDismiss() : ${inAppConfigMeta.campaignId} on $activityName" }
        InAppPreferences.setInAppShowing(false)
        InAppCache.getViewMap().remove(inAppConfigMeta.campaignId)
        InAppCache.getCampaignMap(sdkInstance).remove(inAppConfigMeta.campaignId)
    }

    fun updateDismissedState(activityName: String, campaignId: String) {
        sdkInstance.logger.log { "$tag updateDismissedState() : $campaignId on $activityName" }
    }

    fun dismissCampaign(inAppConfigMeta: InAppConfigMeta, dismissType: DismissType) {
        sdkInstance.logger.log { "$tag dismissCampaign() : ${inAppConfigMeta.campaignId} $dismissType" }
    }

    fun clearMessage() {
        sdkInstance.logger.log { "$tag clearMessage() : " }
    }
}
