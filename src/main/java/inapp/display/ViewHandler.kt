/*
 * Turns a campaign payload into an in-app on screen. showInApp finds the current activity, and
 * buildInApp measures the screen and picks the native or HTML view engine. addInAppToActivity is
 * posted to the main thread; it sets the view's gravity and adds it to the activity's content
 * frame. After that, the view and the campaign's config meta are stored in InAppCache under the
 * campaign id, the showing flag is set and the controller is told the in-app was shown. The
 * context passed to the constructor is not kept.
 */
package inapp.display

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.config.Size
import app.core.mapper.ContextUtils
import campaign.payload.CampaignPayload
import campaign.payload.HtmlCampaignPayload
import campaign.payload.NativeCampaignPayload
import campaign.payload.ViewCreationMeta
import inapp.cache.InAppCache
import inapp.view.HtmlViewEngine
import inapp.view.NativeViewEngine
import inapp.view.setGravityFromPosition
import layout.Alignment
import model.SdkInstance

/**
 * Builds the view of the campaign the display chose and puts it on the current activity.
 */
internal class ViewHandler(context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.1.1_ViewHandler"

    /**
     * Builds the in-app of [payload] for the current activity and shows it there; nothing is shown
     * without a current activity or when the view cannot be built.
     */
    fun showInApp(context: Context, payload: CampaignPayload) {
        sdkInstance.logger.log { "$tag showInApp() : ${payload.campaignId}" }
        val activity = InAppPreferences.getCurrentActivity()
        if (activity == null) {
            sdkInstance.logger.log(1) { "$tag showInApp() : no activity to show ${payload.campaignId} on" }
            return
        }
        // This ends silently, before any main-thread work, when the payload is neither native nor
        // HTML or the engine returns no view.
        val view = buildInApp(activity, payload) ?: return
        ContextUtils.runOnMainThread { addInAppToActivity(activity, view, payload) }
    }

    fun buildInApp(activity: Activity, payload: CampaignPayload): View? {
        val metrics = activity.resources.displayMetrics
        // getIdentifier returns 0 when the platform has no status bar height resource, so the
        // height passed on falls back to 0.
        val statusBarId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        val viewCreationMeta = ViewCreationMeta(
            Size(metrics.widthPixels, metrics.heightPixels),
            if (statusBarId > 0) activity.resources.getDimensionPixelSize(statusBarId) else 0
        )
        return when (payload) {
            is NativeCampaignPayload -> NativeViewEngine(activity, sdkInstance, payload, viewCreationMeta)
            is HtmlCampaignPayload -> HtmlViewEngine(activity, sdkInstance, payload, viewCreationMeta)
            else -> null
        }?.createInAppView()
    }

    private fun addInAppToActivity(activity: Activity, view: View, payload: CampaignPayload) {
        // The view's own params are copied when it has some; otherwise the params start at
        // match-parent in both directions. Either way the gravity set below goes on a new object,
        // not on the view's own params.
        val layoutParams = FrameLayout.LayoutParams(view.layoutParams ?: FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // Only native payloads get a gravity. Non-intrusive ones take it from their position; the
        // rest take it from their alignment, so TOP_RIGHT becomes TOP or END.
        if (payload is NativeCampaignPayload) {
            if (payload.inAppType == "NON_INTRUSIVE") {
                setGravityFromPosition(sdkInstance, layoutParams, payload.position)
            } else {
                layoutParams.gravity = when (payload.alignment) {
                    Alignment.CENTER -> Gravity.CENTER
                    Alignment.TOP_LEFT -> Gravity.TOP or Gravity.START
                    Alignment.TOP_RIGHT -> Gravity.TOP or Gravity.END
                    Alignment.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.START
                    Alignment.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.END
                }
            }
        }
        // When the activity has no content frame, the add is skipped, but the caching and
        // callbacks below still run.
        activity.findViewById<FrameLayout>(android.R.id.content)?.addView(view, layoutParams)
        InAppCache.getViewMap()[payload.campaignId] = view
        InAppCache.getCampaignMap(sdkInstance)[payload.campaignId] = payload.toInAppConfigMeta(sdkInstance)
        InAppPreferences.setInAppShowing(true)
        InAppManager.getInAppController(sdkInstance).onInAppShown(activity, payload)
        sdkInstance.logger.log { "$tag addInAppToActivity() : ${payload.campaignId} shown" }
    }

    /** Called after a meta sync; the views keep no campaign data, so there is nothing to reload. */
    fun refresh() {
        sdkInstance.logger.log { "$tag refresh() : " }
    }
}
