package ir.pelvidor.sources

import ir.pelvidor.wire.RateSourceName

/**
 * Produces the rendered (post-JavaScript) HTML of a currency-rates page and
 * closes the browsing surface it opened.
 */
interface RatesSource {
    /** A rendered page: the URL it was loaded from and its HTML. */
    data class Rendered(val url: String, val html: String)

    /**
     * Close the browsing surface. Call when fetching is done; safe to call
     * again.
     */
    suspend fun close()
}

/**
 * Explains why [page] does not look like a usable rates page for [source]
 * (a WAF challenge, an interstitial, the wrong page, or rates not rendered yet),
 * or returns `null` when it does. The reason is capped at 200 characters.
 */
fun describePage(source: RateSourceName, page: RatesSource.Rendered): String? {
    val html = page.html
    if (html.isEmpty()) return "empty page"
    val reason = when {
        "bobcmn" in html || "_Incapsula_Resource" in html ||
            Regex("Please enable JavaScript|support ID", RegexOption.IGNORE_CASE).containsMatchIn(html) ->
            "imperva-challenge"
        "error-section--waiting" in html -> "interstitial (not waited out)"
        // Runs after the challenge and interstitial checks, so those pages are reported by kind
        // even when they also lack these words.
        !Regex("\u0646\u0631\u062e|\u0627\u0631\u0632|\u062f\u0644\u0627\u0631").containsMatchIn(html) ->
            "not-the-rates-page"
        source == RateSourceName.CBI &&
            !Regex("<table", RegexOption.IGNORE_CASE).containsMatchIn(html) -> "no table yet"
        source == RateSourceName.ICE &&
            !Regex("role=\"gridcell\"[^>]*data-field=\"sell_price\"").containsMatchIn(html) -> "no rate rows yet"
        else -> return null
    }
    // Only failures reach here, since else returns null early; e.g. "no table yet 5120B url=…",
    // cut to 200 characters, so a long URL may be truncated.
    return "$reason ${html.length}B url=${page.url}".take(200)
}
