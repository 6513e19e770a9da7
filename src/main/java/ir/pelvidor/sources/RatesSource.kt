package ir.pelvidor.sources

import ir.pelvidor.net.CrawlHeaders
import ir.pelvidor.net.FetchRequest
import ir.pelvidor.net.HttpFetcher
import ir.pelvidor.net.gzipOrNull
import ir.pelvidor.parse.parseCbiRates
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.RateMarket
import ir.pelvidor.wire.RateQuote
import ir.pelvidor.wire.RateSourceName
import ir.pelvidor.wire.RateSourceReport
import ir.pelvidor.wire.RatesFetchResult
import ir.pelvidor.wire.RatesRequest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Produces the rendered (post-JavaScript) HTML of a currency-rates page and
 * closes the browsing surface it opened.
 *
 * [fetch] renders the page of each requested source in turn (through the
 * [scraper] when there is one, else a plain fetch), checks it with
 * [describePage], reads the CBI page's official rates itself and hands the
 * first usable page of the other sources up, gzipped, for the server to read.
 */
class RatesSource(private val http: HttpFetcher, private val scraper: PageScraper?) {
    /** A rendered page: the URL it was loaded from and its HTML. */
    data class Rendered(val url: String, val html: String)

    /** The answer to a rates request, with the shipped page's gzipped HTML. */
    data class Outcome(val result: RatesFetchResult, val pageGzip: ByteArray?)

    suspend fun fetch(request: RatesRequest): Outcome {
        val started = monotonicMs()
        val timeoutMs = (request.timeoutMs ?: DEFAULT_TIMEOUT_MS).coerceIn(MIN_TIMEOUT_MS, MAX_TIMEOUT_MS)
        val stamp = isoAt(System.currentTimeMillis())
        val quotes = mutableListOf<RateQuote>()
        val reports = mutableListOf<RateSourceReport>()
        var shipped: Pair<RateSourceName, Rendered>? = null
        for (source in request.sources.distinct()) {
            val t0 = monotonicMs()
            val page = runCatching { render(source, timeoutMs) }
            val why = page.fold({ describePage(source, it) }, { (it.message ?: it.javaClass.simpleName).take(200) })
            if (why != null) {
                reports += RateSourceReport(source, false, 0, why, monotonicMs() - t0)
                continue
            }
            val rendered = page.getOrThrow()
            val read = if (source == RateSourceName.CBI) parseCbiRates(rendered.html).map {
                RateQuote(it.instrument, RateMarket.OFFICIAL, it.price, Currency.IRT, source, stamp, stamp)
            } else emptyList()
            quotes += read
            if (source != RateSourceName.CBI && shipped == null) shipped = source to rendered
            reports += RateSourceReport(source, true, read.size.toLong(), durationMs = monotonicMs() - t0)
        }
        val result = RatesFetchResult(
            id = request.id,
            quotes = quotes,
            sources = reports,
            pageSource = shipped?.first,
            pageUrl = shipped?.second?.url,
            elapsedMs = monotonicMs() - started,
            error = if (reports.none { it.ok }) reports.firstOrNull()?.error ?: "no sources" else null,
        )
        return Outcome(result, shipped?.second?.html?.let { gzipOrNull(it.toByteArray(Charsets.UTF_8)) })
    }

    private suspend fun render(source: RateSourceName, timeoutMs: Long): Rendered {
        val url = PAGES.getValue(source)
        val browser = scraper ?: return http.fetch(
            FetchRequest(url, headers = CrawlHeaders.of("Accept" to "text/html,*/*"), timeoutMs = timeoutMs),
        ).let { if (it.ok) Rendered(it.url.ifEmpty { url }, it.text()) else error("http ${it.status}") }
        val out = browser.scrape(url, ScrapeOptions(PAGE_READY, PAGE_EXTRACT, timeoutMs, label = "rates:${source.name.lowercase()}")) as? JsonObject
        val html = (out?.get("html") as? JsonPrimitive)?.contentOrNull.orEmpty()
        return Rendered((out?.get("url") as? JsonPrimitive)?.contentOrNull ?: url, html)
    }

    /**
     * Close the browsing surface. Call when fetching is done; safe to call
     * again. Each render disposes of its own page, so nothing is left open.
     */
    suspend fun close() {}

    private companion object {
        const val DEFAULT_TIMEOUT_MS = 30_000L
        const val MIN_TIMEOUT_MS = 5_000L
        const val MAX_TIMEOUT_MS = 60_000L
        const val PAGE_READY = "document.readyState === 'complete'"
        const val PAGE_EXTRACT = "({html: document.documentElement.outerHTML, url: location.href})"
        val PAGES = mapOf(
            RateSourceName.TGJU to "https://www.tgju.org/",
            RateSourceName.BONBAST to "https://www.bonbast.com/",
            RateSourceName.ICE to "https://www.ice.ir/",
            RateSourceName.CBI to "https://www.cbi.ir/exrates/rates_fa.aspx",
        )
    }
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
