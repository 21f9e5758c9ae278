/*
 * Logs why an in-app left the screen and removes its campaign id from the instance's campaign map
 * in InAppCache; the context argument is not used.
 */
package inapp.display

import android.content.Context
import config.InAppConfigMeta
import inapp.cache.InAppCache
import model.SdkInstance

/**
 * Forgets an in-app that was taken off the screen.
 */
internal object InAppRemover {
    fun remove(context: Context, sdkInstance: SdkInstance, inAppConfigMeta: InAppConfigMeta, reason: String) {
        sdkInstance.logger.log { "InApp_9.1.1_InAppRemover remove() : ${inAppConfigMeta.campaignId} reason: $reason" }
        InAppCache.getCampaignMap(sdkInstance).remove(inAppConfigMeta.campaignId)
    }
}
