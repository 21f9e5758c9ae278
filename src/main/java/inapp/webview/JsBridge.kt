/*
 * Object exposed to an HTML in-app's page so its script can track events and dismiss the in-app.
 * Event attributes arrive as a JSON string and become event properties for the core controller.
 * Dismissal is posted to the UI thread, because bridge calls arrive on a web view thread; it
 * detaches the view, clears the nudge cache entry and closes the campaign. Both methods log any
 * throwable instead of letting it reach the page.
 */
package inapp.webview

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import app.core.ComponentProvider
import campaign.payload.HtmlCampaignPayload
import inapp.display.toInAppConfigMeta
import inapp.view.dismissInApp
import inapp.view.removeNonIntrusiveNudgeFromCache
import model.SdkInstance
import org.json.JSONObject
import properties.EventProperties

/**
 * What the page of an HTML in-app can call: track an event and dismiss the in-app.
 */
internal class JsBridge(
    private val activity: Activity,
    private val payload: HtmlCampaignPayload,
    private val inAppView: View?,
    private val sdkInstance: SdkInstance
) {
    private val tag = "InApp_9.1.1_JsBridge"

    @JavascriptInterface
    fun trackEvent(eventName: String, attributes: String?) {
        try {
            val properties = EventProperties()
            // A null attributes string is treated as an empty JSON object; malformed JSON throws
            // and is logged by the catch below.
            val json = JSONObject(attributes ?: "{}")
            json.keys().forEach { properties.addAttribute(it, json.get(it)) }
            ComponentProvider.getController(sdkInstance).trackEvent(activity, eventName, properties)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag trackEvent() : " }
        }
    }

    @JavascriptInterface
    fun dismissMessage() {
        activity.runOnUiThread {
            try {
                (inAppView?.parent as? ViewGroup)?.removeView(inAppView)
                removeNonIntrusiveNudgeFromCache(sdkInstance, payload)
                dismissInApp(sdkInstance, payload.toInAppConfigMeta(sdkInstance), activity)
            } catch (t: Throwable) {
                sdkInstance.logger.log(1, t) { "$tag dismissMessage() : " }
            }
        }
    }
}
