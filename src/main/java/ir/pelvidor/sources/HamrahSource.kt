package ir.pelvidor.sources

import ir.pelvidor.net.CrawlHeaders
import ir.pelvidor.net.FetchRequest
import ir.pelvidor.net.HttpFetcher
import ir.pelvidor.parse.HamrahDataResponse
import ir.pelvidor.parse.parseHamrahListings
import ir.pelvidor.text.resolveCarBrand
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource

/**
 * Two-step Next.js data source:
 *   1. resolve+cache the current Next.js `buildId` (12h TTL in-instance) from the listings page HTML.
 *   2. GET the data endpoint for the resolved brand segments (`cars-for-sale/<segments>.json`).
 * One clean retry on a 404 (stale buildId after a deploy). Query → brand via the text module; unknown
 * brand → [].
 */
class HamrahSource(http: HttpFetcher, private val now: () -> Long = System::currentTimeMillis) : HttpCrawlSource(http) {
    override val name = PriceQuoteSource.HAMRAH

    /** Memoized build id. In-instance; a server restart re-resolves. */
    private class BuildId(val id: String, val at: Long)
    /**
     * Volatile lets concurrent searches see the newest cache entry. Two racing refreshes both
     * fetch the page, and the last write wins.
     */
    @Volatile
    private var cached: BuildId? = null

    override suspend fun search(query: String, opts: SourceOpts): List<PriceQuote> {
        val brand = resolveCarBrand(query) ?: return emptyList()
        val segments = brand.hamrah ?: return emptyList()
        // Empty segments would yield a "cars-for-sale/.json" path with no params, so they are
        // treated like an unknown brand.
        if (segments.isEmpty()) return emptyList()
        val time = isoAt(now())

        var bid = buildId(opts, false)
        var res = fetchData(bid, segments, opts)
        // A 404 here means the cached build id is stale (deploy). Re-resolve once and retry.
        if (res.status == 404) {
            bid = buildId(opts, true)
            res = fetchData(bid, segments, opts)
        }
        if (!res.ok) error("hamrah data ${res.status}")
        return parseHamrahListings(providerJson.decodeFromString<HamrahDataResponse>(res.text()), query, time, opts.limit)
    }

    private suspend fun buildId(opts: SourceOpts, force: Boolean): String {
        val c = cached
        // With the 12h TTL, an id cached at time t is reused until t + 43,200,000 ms. A forced
        // call always refetches.
        if (!force && c != null && now() - c.at < BUILD_ID_TTL_MS) return c.id
        val html = fetch(FetchRequest(url = "$BASE/cars-for-sale/", headers = CrawlHeaders.of(), timeoutMs = opts.timeoutMs), opts, "build-id")
        if (!html.ok) error("hamrah html ${html.status}")
        // The first `"buildId":"…"` match in the page wins, and group 1 is the text up to the next
        // quote. No match throws.
        val id = BUILD_ID_RE.find(html.text())?.groupValues?.get(1) ?: error("hamrah buildId not found")
        // The timestamp is taken after the fetch, so slow fetches do not shorten the TTL.
        cached = BuildId(id, now())
        return id
    }

    private suspend fun fetchData(buildId: String, segments: List<String>, opts: SourceOpts) = fetch(
        FetchRequest(
            url = dataUrl(buildId, segments),
            headers = CrawlHeaders.of("Accept" to "application/json", "x-nextjs-data" to "1"),
            timeoutMs = opts.timeoutMs,
        ),
        opts,
        "data",
    )

    /**
     * The path joins the segments with "/", and the query gets one "params" pair per segment in
     * the same order. For example, ["a","b"] gives path "a/b" and two params entries.
     */
    private fun dataUrl(buildId: String, segments: List<String>): String {
        val path = segments.joinToString("/")
        val q = queryString(*segments.map { "params" to it }.toTypedArray())
        return "$BASE/_next/data/$buildId/cars-for-sale/$path.json?$q"
    }

    private companion object {
        const val BASE = "https://www.hamrah-mechanic.com"
        const val BUILD_ID_TTL_MS = 12 * 60 * 60 * 1000L
        private val BUILD_ID_RE = Regex("\"buildId\":\"([^\"]+)\"")
    }
}
