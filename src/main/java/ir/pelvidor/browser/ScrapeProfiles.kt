package ir.pelvidor.browser

import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import ir.pelvidor.sources.SeedCookie

private const val TAG = "ppf.browser"

class ScrapeProfiles(private val poolSize: Int) {

    private val supported: Boolean = WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
    /** The profile slot each running scrape holds, by the jar [assign] handed it. */
    private val live = mutableMapOf<CookieManager, Int>()

    val isolated: Boolean get() = supported

    fun assign(web: WebView): CookieManager {
        // Without profiles every WebView shares the process-wide jar, which unseed must then
        // clean.
        if (!supported) return CookieManager.getInstance()
        return try {
            // The lowest profile no running scrape holds: poolSize 3 yields profiles 0, 1, 2, then
            // whichever is released first; poolSize 0 throws and falls back to the shared jar.
            synchronized(live) {
                val slot = (0 until poolSize).first { it !in live.values }
                val name = "ppf-scrape-$slot"
                val profile = ProfileStore.getInstance().getOrCreateProfile(name)
                WebViewCompat.setProfile(web, name)
                profile.cookieManager.apply { removeAllCookies(null) }.also { live[it] = slot }
            }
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

    /** Frees the profile behind [cookies] for the next scrape. */
    fun release(cookies: CookieManager) {
        synchronized(live) { live.remove(cookies) }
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
