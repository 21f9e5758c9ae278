/*
 * Loads bitmaps and GIF files into ImageViews with Glide, applying a center crop for square
 * bitmaps and rounded corners scaled from the border radius by screen density. Both load functions
 * pass a request-building lambda to the private load, so the Glide call runs inside a main-thread
 * block and its failures are logged. The object also holds helpers used around showing campaigns:
 * the module flag, the delay check, nudge visibility and delayed processing looked up in the
 * campaign cache, and a fresh eligibility check when a delayed campaign is due. It also builds the
 * self-handled campaign data given to the app's listeners.
 */
package inapp.display

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import app.core.mapper.ContextUtils
import campaign.payload.Border
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import model.SdkInstance
import account.AccountMeta
import app.campaign.CampaignData
import app.campaign.SelfHandledCampaign
import app.campaign.SelfHandledCampaignData
import app.campaign.SelfHandledCampaignsData
import campaign.payload.CampaignPayload
import campaign.payload.SelfHandledPayload
import campaigns.Campaign
import listeners.SelfHandledListListener
import listeners.SelfHandledListener
import position.InAppPosition
import repository.CampaignCache
import types.EvaluationResult
import java.io.File

/**
 * Puts the in-app images and GIFs into their views through Glide, with the border's rounded corners.
 */
internal object ImageLoader {

    private const val TAG = "InApp_9.1.1_ImageLoader"

    /**
     * Any Throwable from the class lookup, such as Glide being absent at runtime, gives false.
     */
    fun isGlideAvailable(): Boolean = try {
        Class.forName("com.bumptech.glide.Glide")
        true
    } catch (t: Throwable) {
        false
    }

    fun loadBitmap(
        context: Context, sdkInstance: SdkInstance, imageView: ImageView, bitmap: Bitmap,
        border: Border?, density: Float, isSquareBitmap: Boolean
    ) = load(sdkInstance, imageView, border, density, isSquareBitmap) {
        // The application context ties the request to the application's lifecycle rather than to
        // an activity's.
        Glide.with(context.applicationContext).asBitmap().load(bitmap)
    }

    /**
     * GIFs get no center crop unless isSquareBitmap is passed as true.
     */
    fun loadGif(
        context: Context, sdkInstance: SdkInstance, imageView: ImageView, file: File,
        border: Border?, density: Float, isSquareBitmap: Boolean = false
    ) = load(sdkInstance, imageView, border, density, isSquareBitmap) {
        Glide.with(context.applicationContext).asGif().load(file)
    }

    /**
     * The request comes as a lambda so the builder is created on the main thread, together with
     * the transformations.
     */
    private fun load(
        sdkInstance: SdkInstance, imageView: ImageView, border: Border?, density: Float,
        isSquareBitmap: Boolean, request: () -> RequestBuilder<*>
    ) {
        // Glide puts the result into the view on the main thread only.
        ContextUtils.runOnMainThread {
            try {
                val transformations = mutableListOf<Transformation<Bitmap>>()
                // CenterCrop goes first, so the corners are rounded on the already cropped image.
                if (isSquareBitmap) transformations.add(CenterCrop())
                if (border != null && border.radius != 0.0) {
                    // The radius is multiplied by density and truncated: radius 8.0 at density
                    // 2.75 gives 22 pixels. A null border or a radius of 0.0 adds no rounding.
                    transformations.add(RoundedCorners((border.radius * density).toInt()))
                }
                // transform is applied only when at least one transformation was collected;
                // otherwise the plain request goes into the view.
                val builder = request()
                (if (transformations.isEmpty()) builder else builder.transform(*transformations.toTypedArray()))
                    .into(imageView)
            } catch (t: Throwable) {
                // Failures are logged at level 1 and not rethrown, so they do not escape the
                // main-thread task.
                sdkInstance.logger.log(1, t) { "$TAG load() : " }
            }
        }
    }

    fun isModuleEnabled(context: Context, sdkInstance: SdkInstance): Boolean =
        InAppManager.getRepository(context, sdkInstance).isInAppEnabled()

    fun markInAppProcessing(context: Context, sdkInstance: SdkInstance) =
        sdkInstance.logger.log { "$TAG markInAppProcessing() : screen: ${InAppPreferences.getCurrentScreenName()}" }

    /**
     * The delay is in seconds where InAppController schedules the campaign; zero or less shows it
     * at once.
     */
    fun isDelayed(campaign: Campaign): Boolean = campaign.meta.displayControl.delay > 0

    /** Frees the nudge position and puts the campaign back into the nudge cache. */
    fun revertNudgeProcessing(sdkInstance: SdkInstance, position: InAppPosition, campaignId: String) {
        // The position is freed only for the current screen session.
        InAppPreferences.releasePosition(position, InAppPreferences.getScreenSessionId())
        InAppManager.getCampaignCache(sdkInstance).restoreNudgeCampaign(campaignId)
    }

    /**
     * A session with no visible nudges gives false.
     */
    fun isCampaignVisible(cache: CampaignCache, sessionId: String, campaignId: String): Boolean =
        cache.getVisibleNudges()[sessionId]?.contains(campaignId) == true

    /**
     * True while a scheduled entry for the campaign id is in the cache's delayed map.
     */
    fun isCampaignProcessing(cache: CampaignCache, campaignId: String): Boolean =
        cache.getDelayedCampaigns().containsKey(campaignId)

    /** Tells the app's listener about the self-handled campaign, or null when there is none. */
    fun notifySelfHandledCampaign(
        sdkInstance: SdkInstance, payload: SelfHandledPayload?, campaign: Campaign?, listener: SelfHandledListener?,
    ) {
        // The data is null when either the payload or the campaign is missing, and the listener
        // then gets null.
        val data = if (payload == null || campaign == null) null else SelfHandledCampaignData(
            CampaignData(payload.campaignId, payload.campaignName, payload.campaignContext),
            AccountMeta(sdkInstance.initConfig.appId), selfHandledCampaign(payload, campaign)
        )
        // With no listener, nothing is reported.
        listener?.onSelfHandledAvailable(data)
    }

    fun getSource(sdkInstance: SdkInstance): String = sdkInstance.instanceMeta.instanceId

    fun notifySelfHandledInApps(
        sdkInstance: SdkInstance, payloads: List<Any?>, campaigns: List<Campaign>?, listener: SelfHandledListListener,
    ) {
        // Only self-handled payloads whose campaign is in the list are kept, in payload order; all
        // are dropped when campaigns is null. From [A self-handled, B HTML, C self-handled with no
        // campaign], only A remains.
        val selfHandled = payloads.filterIsInstance<SelfHandledPayload>().mapNotNull { payload ->
            campaigns?.find { it.meta.campaignId == payload.campaignId }?.let { selfHandledCampaign(payload, it) }
        }
        // The listener is called even when the list is empty.
        listener.onSelfHandledAvailable(SelfHandledCampaignsData(AccountMeta(sdkInstance.initConfig.appId), selfHandled))
    }

    /** Checks again, when a delay ends, that the campaign may still be shown. */
    fun canShowCampaign(context: Context, sdkInstance: SdkInstance, campaign: Campaign, payload: CampaignPayload): Boolean {
        // With no activity on screen, the campaign is not shown.
        val screenName = InAppPreferences.getCurrentScreenName() ?: return false
        // The campaign is rebuilt with its stored state, so changes since it was scheduled count;
        // a campaign no longer stored gives false.
        val current = InAppManager.getRepository(context, sdkInstance).getCampaignEntity(campaign.meta.campaignId)
            ?.let { Campaign(campaign.meta, it.state) } ?: return false
        // Checked against the current app contexts, screen, global state, orientation and
        // notification permission.
        val result = CampaignEvaluator(sdkInstance).checkCampaignEligibility(
            current, InAppManager.getCampaignCache(sdkInstance).getAppContext(), screenName,
            InAppManager.getRepository(context, sdkInstance).getGlobalState(), getCurrentOrientation(context),
            ContextUtils.hasNotificationPermission(context), context
        )
        sdkInstance.logger.log { "$TAG canShowCampaign() : ${payload.campaignId} $result" }
        // Only SUCCESS allows the show; any other result gives false after being logged.
        return result == EvaluationResult.SUCCESS
    }

    /**
     * Carries the custom payload, the dismiss interval and the campaign's display rules.
     */
    private fun selfHandledCampaign(payload: SelfHandledPayload, campaign: Campaign) =
        SelfHandledCampaign(payload.customPayload, payload.dismissInterval, campaign.meta.displayControl.rules)
}
