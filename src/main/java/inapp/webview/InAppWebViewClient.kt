/*
 * Web view client for an HTML in-app. It only logs resource load errors, at level 1, with the
 * campaign id, the failed URL and the error description; all other loading follows WebViewClient's
 * defaults.
 */
package inapp.webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import campaign.payload.HtmlCampaignPayload
import sdk.logging.Logger

/**
 * Logs the load failures of an HTML in-app's page.
 */
internal class InAppWebViewClient(private val payload: HtmlCampaignPayload) : WebViewClient() {

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        Logger.print(1) { "InApp_9.1.1_InAppWebViewClient onReceivedError() : ${payload.campaignId} ${request.url} ${error.description}" }
    }
}
