/*
 * Handles an app open for one SDK instance. When the stored last sync time is old enough, it
 * clears cached assets of HTML campaigns and records the current time. It then forwards the open
 * to the in-app controller and asks it to sync metadata. The repository is taken from InAppManager
 * once, at construction. Any throwable is logged and swallowed, so callers never see a failure.
 */
package inapp.appopen

import repository.CampaignMapper
import inapp.cache.HtmlAssetsCacheCleaner
import utils.TimeUtils
import android.content.Context
import model.SdkInstance
import inapp.display.InAppManager
import campaign.payload.InAppTriggerSource
import campaign.payload.TemplateType

class AppOpenHandler(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) {
    private val tag = "InApp_9.1.1_AppOpenHandler"

    private val repository = InAppManager.getRepository(context, sdkInstance)

    fun onAppOpen() {
        try {
            sdkInstance.logger.log { "$tag onAppOpen() : Processing app open" }

            val currentTime = TimeUtils.currentTimeMillis()
            // The sync time is written only after clearing succeeds. If clearing throws, the catch
            // skips both controller calls for this open, and the next open tries the clear again.
            if (isTimeToSync(currentTime)) {
                clearHtmlAssetsCache()
                repository.setLastSyncTime(currentTime)
            }

            InAppManager.getInAppController(sdkInstance).onAppOpen(context)

            InAppManager.getInAppController(sdkInstance).syncMeta(context, InAppTriggerSource.APP_OPEN)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag onAppOpen() : " }
        }
    }

    private fun clearHtmlAssetsCache() {
        sdkInstance.logger.log { "$tag clearHtmlAssetsCache() : clearing html assets" }
        // Every stored campaign entity is mapped, and only HTML templates are kept. The set
        // collapses duplicate ids, and even an empty set is still passed to the cleaner.
        CampaignMapper().toCampaigns(repository.getAllCampaignEntities())
            .filter { it.meta.templateType == TemplateType.HTML }
            .map { it.meta.campaignId }
            .toSet()
            .also { HtmlAssetsCacheCleaner(context, sdkInstance).clean(it) }
    }

    /**
     * Strict comparison, in milliseconds: with last sync 1000 and current 901000 nothing happens;
     * 901001 clears and resyncs.
     */
    private fun isTimeToSync(currentTime: Long) =
        repository.getLastSyncTime() + 900_000L < currentTime
}
