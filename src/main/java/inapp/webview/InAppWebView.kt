package inapp.webview

import android.content.Context
import android.webkit.WebView

/**
 * The web view of HTML in-apps.
 */
internal class InAppWebView(context: Context) : WebView(context)
