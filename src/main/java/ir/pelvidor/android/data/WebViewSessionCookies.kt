package ir.pelvidor.android.data

import android.net.Uri
import android.webkit.CookieManager
import ir.pelvidor.chat.SessionCookies

/**
 * The API session kept in the WebView cookie store, so the web app and the crawl agent see the
 * sign-in too. Each Set-Cookie from [baseUrl] is stored under its parent domain when it has one
 * (see [parentCookieDomain]), so the app host next to the API host receives it as well.
 */
class WebViewSessionCookies(private val baseUrl: String) : SessionCookies {
    private val domain = parentCookieDomain(Uri.parse(baseUrl).host)
    private val manager: CookieManager get() = CookieManager.getInstance()

    /** The stored pairs; a name left with an empty value was cleared, so it is not sent. */
    override fun header(): String? = manager.getCookie(baseUrl)?.split(';')?.map { it.trim() }
        ?.filter { it.substringAfter('=', "").isNotEmpty() }?.joinToString("; ")?.takeIf { it.isNotEmpty() }

    override fun accept(setCookie: List<String>) {
        if (setCookie.isEmpty()) return
        for (raw in setCookie) manager.setCookie(baseUrl, raw + scope())
        manager.flush()
    }

    override fun clear() {
        val names = header().orEmpty().split("; ").map { it.substringBefore('=') }.filter { it.isNotEmpty() }
        for (name in names) manager.setCookie(baseUrl, "$name=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT" + scope())
        manager.flush()
    }

    private fun scope(): String = domain?.let { "; Domain=$it" }.orEmpty()
}
