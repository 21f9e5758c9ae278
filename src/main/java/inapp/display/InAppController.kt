package inapp.display

import android.content.Context
import campaign.payload.CampaignPayload
import campaign.payload.HtmlNudgeCampaignPayload
import campaign.payload.InAppTriggerSource
import campaign.payload.NativeCampaignPayload
import campaigns.Campaign
import config.InAppConfigMeta
import config.NonIntrusiveConfigMeta
import enums.DismissType
import inapp.cache.InAppCache
import enums.UpdateType
import inapp.appopen.UpdateCampaignState
import listeners.SelfHandledListener
import model.SdkInstance
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/** The in-app work of one instance: app open, meta sync, hand-off to the views, delayed campaigns. */
internal class InAppController(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.1.1_InAppController"
    private val scheduler = Executors.newSingleThreadScheduledExecutor()

    /** Stores and sends the delivery stats and test events, then loads the stored campaigns. */
    fun onAppOpen(context: Context) {
        sdkInstance.logger.log { "$tag onAppOpen() : " }
        val repository = InAppManager.getRepository(context, sdkInstance)
        InAppManager.getDeliveryLogger(sdkInstance).writeStatsToStorage(context)
        repository.uploadStats()
        repository.uploadTestInAppEvents()
        repository.fetchCampaigns()
    }

    /** Syncs the campaigns when due, then shows the best general in-app. */
    fun syncMeta(context: Context, source: InAppTriggerSource) {
        InAppManager.getMetaSyncManager(sdkInstance).syncMeta(context, source, null, {}, {})
        InAppDisplayManager(context, sdkInstance).showGeneralInApp()
    }

    /** Hands the chosen campaign to the views. */
    fun showInApp(context: Context, campaign: Campaign, payload: CampaignPayload) {
        sdkInstance.logger.log { "$tag showInApp() : ${campaign.meta.campaignId}" }
        InAppManager.getViewHandler(context, sdkInstance).showInApp(context, payload)
    }

    /** Called by the views once the in-app is on screen: its count and time are recorded. */
    fun onInAppShown(context: Context, payload: CampaignPayload) {
        UpdateCampaignState(context, sdkInstance, UpdateType.SHOWN, payload.campaignId, false).update()
        val position = (payload as? NativeCampaignPayload)?.position ?: (payload as? HtmlNudgeCampaignPayload)?.position
        if (payload.inAppType != "NON_INTRUSIVE" || position == null) return
        val sessionId = InAppPreferences.getScreenSessionId()
        InAppPreferences.markPositionVisible(position, sessionId)
        InAppManager.getCampaignCache(sdkInstance).getVisibleNudges()
            .getOrPut(sessionId) { mutableSetOf() }.add(payload.campaignId)
    }

    /** Shows the campaign once its delay has passed. */
    fun scheduleDelayedInApp(context: Context, campaign: Campaign, payload: CampaignPayload, listener: SelfHandledListener?) {
        sdkInstance.logger.log { "$tag scheduleDelayedInApp() : ${campaign.meta.campaignId}" }
        getScheduledCampaigns()[campaign.meta.campaignId] = scheduler.schedule(
            { InAppDisplayManager(context, sdkInstance).showDelayInApp(campaign, payload, listener) },
            campaign.meta.displayControl.delay, TimeUnit.SECONDS
        )
    }

    /** A nudge is about to be shown on the current screen. */
    fun countNudge(context: Context) = InAppPreferences.countNudge(InAppPreferences.getNotNullCurrentActivityName())

    fun getScheduledCampaigns(): MutableMap<String, Any> = InAppManager.getCampaignCache(sdkInstance).getDelayedCampaigns()

    fun onDismiss(inAppConfigMeta: InAppConfigMeta, activityName: String, context: Context) {
        sdkInstance.logger.log { "$tag onDismiss() : ${inAppConfigMeta.campaignId} on $activityName" }
        InAppCache.getViewMap().remove(inAppConfigMeta.campaignId)
        InAppCache.getCampaignMap(sdkInstance).remove(inAppConfigMeta.campaignId)
        dismissCampaign(inAppConfigMeta, DismissType.DISMISS)
    }

    /** The dismissed nudge no longer counts as visible in this screen session. */
    fun updateDismissedState(activityName: String, campaignId: String) {
        InAppManager.getCampaignCache(sdkInstance).getVisibleNudges()[InAppPreferences.getScreenSessionId()]?.remove(campaignId)
    }

    fun dismissCampaign(inAppConfigMeta: InAppConfigMeta, dismissType: DismissType) {
        sdkInstance.logger.log { "$tag dismissCampaign() : ${inAppConfigMeta.campaignId} $dismissType" }
        InAppPreferences.setInAppShowing(false)
        if (inAppConfigMeta is NonIntrusiveConfigMeta) {
            InAppPreferences.releasePosition(inAppConfigMeta.position, InAppPreferences.getScreenSessionId())
        }
    }

    /** Cancels the delayed campaigns still waiting. */
    fun clearMessage() {
        getScheduledCampaigns().values.forEach { (it as? Future<*>)?.cancel(false) }
        getScheduledCampaigns().clear()
    }
}
