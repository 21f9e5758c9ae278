package inapp.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import campaign.payload.HtmlCampaignPayload
import campaign.payload.ViewCreationMeta
import inapp.cache.HtmlAssetsCacheCleaner
import model.SdkInstance

/**
 * The HTML in-app view: a full-size container whose web view loads the payload against the
 * campaign's downloaded assets.
 */
internal class HtmlViewEngine(
    context: Context,
    sdkInstance: SdkInstance,
    payload: HtmlCampaignPayload,
    viewCreationMeta: ViewCreationMeta
) : HtmlInAppView(context, sdkInstance, payload, viewCreationMeta) {

    override fun createInAppView(): View? = buildInAppView()

    override fun createView(): View {
        val container = RelativeLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // The JS bridge is given the view when the web view is added, which may be right away.
        view = container
        showInApp(container, HtmlAssetsCacheCleaner(context, sdkInstance).campaignDir(payload.campaignId).absolutePath)
        return container
    }
}
