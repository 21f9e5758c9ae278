package inapp.display

import model.SdkInstance
import position.InAppPosition

/**
 * Frees the screen position of a nudge that was dismissed.
 */
internal object NudgeCacheManager {
    fun removeNudgeFromCache(sdkInstance: SdkInstance, position: InAppPosition, campaignId: String) {
        sdkInstance.logger.log { "InApp_9.1.1_NudgeCacheManager removeNudgeFromCache() : $position $campaignId" }
        InAppManager.getCampaignCache(sdkInstance).getVisibleNudges().values.forEach { it.remove(campaignId) }
    }
}
