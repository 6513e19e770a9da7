package ir.pelvidor.browser

import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import ir.pelvidor.sources.SeedCookie
import java.util.concurrent.atomic.AtomicInteger

private const val TAG = "ppf.browser"

class ScrapeProfiles(private val poolSize: Int) {

    private val supported: Boolean = WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
    private val next = AtomicInteger()

    val isolated: Boolean get() = supported

    fun assign(web: WebView): CookieManager {
        // Without profiles every WebView shares the process-wide jar, which unseed must then
        // clean.
        if (!supported) return CookieManager.getInstance()
        return try {
            // Round-robin over the pool: poolSize 3 yields profiles 0, 1, 2, 0, ...; poolSize 0
            // throws and falls back to the shared jar.
            val name = "ppf-scrape-${next.getAndIncrement() % poolSize}"
            val profile = ProfileStore.getInstance().getOrCreateProfile(name)
            WebViewCompat.setProfile(web, name)
            profile.cookieManager.apply { removeAllCookies(null) }
        } catch (t: Throwable) {
            Log.w(TAG, "profile assignment failed, falling back to the shared jar: ${t.message}")
            CookieManager.getInstance()
        }
    }

    fun seed(cookies: CookieManager, seeds: List<SeedCookie>) {
        if (seeds.isEmpty()) return
        cookies.setAcceptCookie(true)
        for (seed in seeds) {
            val domain = if (seed.domain != null) "; Domain=${seed.domain}" else ""
            // Secure is only added for https URLs.
            val secure = if (seed.url.startsWith("https:")) "; Secure" else ""
            val header = "${seed.name}=${seed.value}$domain; Path=/$secure"
            try {
                cookies.setCookie(seed.url, header)
            } catch (t: Throwable) {
                Log.w(TAG, "cookie ${seed.name} failed: ${t.message}")
            }
        }
    }

    // Isolated profiles are wiped on assign, so only the shared jar needs cleanup.
    fun unseed(cookies: CookieManager, seeds: List<SeedCookie>) {
        if (supported || seeds.isEmpty()) return
        for (seed in seeds) {
            val domain = if (seed.domain != null) "; Domain=${seed.domain}" else ""
            try {
                // Max-Age=0 expires the cookie; Path and Domain match seed so the same cookie is
                // hit.
                cookies.setCookie(seed.url, "${seed.name}=; Max-Age=0; Path=/$domain")
            } catch (ignored: Throwable) {
                // best-effort removal
            }
        }
    }
}
