package ir.pelvidor.android

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import ir.pelvidor.android.data.AppLocale
import ir.pelvidor.android.data.ServerUrls
import ir.pelvidor.android.ui.SystemBars

/**
 * Built-in browser for the web app.
 *
 * Key behaviours:
 * - User-Agent is appended with an app identifier so the web app can detect
 *   the Android shell.
 * - Main-frame links outside the app's own origin are opened externally instead
 *   of inside the WebView.
 * - Pop-up windows (window.open / target="_blank") are routed to the external handler.
 */
class WebAppActivity : Activity() {

    private lateinit var web: WebView

    override fun attachBaseContext(newBase: Context) {
        // The locale must be wrapped here, before any resources are resolved, so getColor and the
        // WebView see the app's locale.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    /** Appends the app identifier to the default WebView UA so the web app can detect it. */
    private fun appUserAgent(base: String): String =
        "$base PricePortal/${BuildConfig.VERSION_NAME} (Android)"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true

            // Signal to the web app that it's running inside the Android shell.
            settings.userAgentString = appUserAgent(settings.userAgentString)

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    // Subframe navigations, such as iframes, always stay in the WebView. Only
                    // top-level pages are checked against the own origin.
                    if (!request.isForMainFrame) return false
                    val url = request.url
                    // Returning true cancels the load here after the URL is handed off.
                    return if (!isOwnOrigin(url)) {
                        openExternally(url)
                        true
                    } else {
                        false
                    }
                }
            }
            setBackgroundColor(getColor(R.color.brand_surface_top))
        }
        // Without this, onCreateWindow is never called and pop-ups load in the main WebView
        // instead.
        web.settings.setSupportMultipleWindows(true)

        // New windows get a throwaway WebView whose first navigation is handed off externally.
        web.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message,
            ): Boolean {
                // This popup is never added to the layout. Only its first navigation matters.
                val popup = WebView(this@WebAppActivity)
                popup.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        v: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        openExternally(request.url)
                        // The popup is destroyed right after hand-off because it is never shown.
                        v.destroy()
                        return true
                    }
                }
                (resultMsg.obj as? WebView.WebViewTransport)?.webView = popup
                resultMsg.sendToTarget()
                return true
            }
        }

        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        // Wrap the WebView in a container so SystemBars can apply inset padding to it.
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Height 0 with weight 1 makes the WebView fill whatever space the inset padding
            // leaves.
            addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            gravity = android.view.Gravity.TOP
        }
        setContentView(container)

        SystemBars.applyInsetPadding(this, container)

        // Load the chat page.
        web.loadUrl(ServerUrls.web + "/chat")
    }

    /** Returns true when [url] is hosted on the app's own host (or a sub-domain). */
    private fun isOwnOrigin(url: Uri): Boolean {
        val host = url.host ?: return false
        val base = Uri.parse(ServerUrls.web).host ?: return false
        // The leading dot is required, so a host that merely ends with the base text without a dot
        // boundary is rejected.
        return host == base || host.endsWith(".$base")
    }

    /** Hand off external URLs to the system's link handler. */
    private fun openExternally(url: Uri) {
        openExternalLink(this, url)
    }

    @Deprecated("Activity.onBackPressed")
    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }
}
