package inapp.view

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.widget.RelativeLayout
import campaign.payload.HtmlCampaignPayload
import campaign.payload.ViewCreationMeta
import inapp.display.InAppPreferences
import inapp.cache.HtmlAssetsCacheCleaner
import inapp.display.InAppExceptionHandler
import inapp.display.InAppManager
import inapp.exceptions.CouldNotCreateViewException
import inapp.exceptions.InAppViewException
import inapp.webview.InAppWebView
import inapp.webview.InAppWebViewClient
import inapp.webview.JsBridge
import sdk.config.SdkConfig
import app.config.Size
import model.SdkInstance
import sdk.logging.Logger
import utils.ViewIdGenerator

internal abstract class HtmlInAppView(
    context: Context,
    protected val sdkInstance: SdkInstance,
    protected val payload: HtmlCampaignPayload,
    viewCreationMeta: ViewCreationMeta,
) : BaseInAppView(context, payload, viewCreationMeta) {

    protected val statusBarHeight: Int = viewCreationMeta.statusBarHeight
    protected val deviceDimensions: Size = viewCreationMeta.deviceDimensions

    /**
     * Holds the result of createView; it stays null when the asset download fails, and it is
     * handed to JsBridge when the web view is built.
     */
    protected var view: View? = null

    @Throws(CouldNotCreateViewException::class, InAppViewException::class)
    open fun buildInAppView(): View? {
        sdkInstance.logger.log { "$tag createInApp() : Will try to create in-app view for campaign-id: ${payload.campaignId}" }
        sdkInstance.logger.log { "$tag createInApp() : Device Dimensions: $deviceDimensions, status bar height: $statusBarHeight" }

        // createView runs only when every asset is available; otherwise null is returned and the
        // failure has already been tracked.
        if (downloadAssets()) {
            view = createView()
        }

        return view
    }

    fun downloadAssets(): Boolean {
        // A payload with no asset list has nothing to fetch, so it counts as success.
        val assetsToDownload = payload.htmlAssets?.assets ?: return true

        if (assetsToDownload.isEmpty()) {
            sdkInstance.logger.log(1) { "$tag downloadAssets() : No assets to download." }
            return true
        }

        val downloadedAssets =
            HtmlAssetsCacheCleaner(context, sdkInstance).downloadAssets(payload.campaignId, assetsToDownload)
        // The downloader returns how many assets it fetched; for example, 2 fetched out of 3
        // requested records the download failure and blocks the view.
        if (downloadedAssets != assetsToDownload.size) {
            trackViewCreationFailure(campaignPayload, "IMP_FILE_DWNLD_FLR", sdkInstance)
            sdkInstance.logger.log(1) { "$tag downloadAssets() : Assets download failed, cannot show inapp." }
            return false
        }

        return true
    }

    private fun addWebView(assetsPath: String, relativeLayout: ViewGroup) {
        try {
            sdkInstance.logger.log { "$tag setUpWebView() : will create web view." }
            // The current activity is used as the context; if there is none, `!!` throws, and the
            // catch below handles it.
            val webView = InAppWebView(InAppPreferences.getCurrentActivity()!!)
            webView.id = ViewIdGenerator.nextId()
            val webSettings: WebSettings = webView.getSettings()
            webSettings.javaScriptEnabled = SdkConfig.getConfig().isJavaScriptEnabled()
            webSettings.useWideViewPort = true
            webSettings.loadWithOverviewMode = true
            webSettings.displayZoomControls = false
            webSettings.domStorageEnabled = true
            // Downloaded assets are loaded through a file:// base URL.
            webSettings.allowFileAccess = true
            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            webView.setWebViewClient(InAppWebViewClient(payload))
            // Page JavaScript reaches the SDK through this bridge object, under the fixed
            // interface name given here.
            webView.addJavascriptInterface(
                JsBridge(
                    InAppPreferences.getCurrentActivity()!!, payload, view, sdkInstance
                ), "moengageInternal"
            )

            webView.loadDataWithBaseURL(
                buildFileUrl(assetsPath),
                payload.htmlPayload,
                "text/html",
                "utf-8",
                null
            )
            webView.layoutParams = layoutParams
            webView.setBackgroundColor(Color.TRANSPARENT)

            relativeLayout.addView(webView)
        } catch (t: Throwable) {
            Logger.print(1, t) { "$tag createWebView() : " }
            InAppExceptionHandler.handleException(t, payload, sdkInstance)
            InAppManager.getCampaignCache(sdkInstance).setViewCreationFailed(true)
        }
    }

    @Throws(CouldNotCreateViewException::class)
    protected fun showInApp(containerLayout: ViewGroup, assetsPath: String) {
        // The web view must be created on the UI thread; errors raised there are handled inside
        // addWebView, not thrown from here.
        InAppPreferences.getCurrentActivity()!!.runOnUiThread {
            addWebView(assetsPath, containerLayout)
        }
    }


    protected fun buildFileUrl(path: String): String {
        // The trailing slash makes the base URL a directory, so relative asset names resolve
        // inside it.
        return "file://$path/"
    }

    @Throws(CouldNotCreateViewException::class, InAppViewException::class)
    protected abstract fun createView(): View


    private val tag: String = "InApp_9.1.1_HtmlViewEngine"
}
