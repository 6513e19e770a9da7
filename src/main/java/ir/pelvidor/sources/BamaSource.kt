package ir.pelvidor.sources

import ir.pelvidor.net.CrawlHeaders
import ir.pelvidor.net.FetchRequest
import ir.pelvidor.net.HttpFetcher
import ir.pelvidor.parse.BamaSearchResponse
import ir.pelvidor.parse.parseBamaListings
import ir.pelvidor.text.resolveCarBrand
import ir.pelvidor.wire.CrawlSearchParam
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource

/**
 * Bama (bama.ir) — used-car search (a dealer-listing price QUOTE source).
 *
 * Uses the SOURCE-SPECIFIC brand token (`bama`) for the filter, not as user-visible text.
 */
class BamaSource(
    http: HttpFetcher,
    private val now: () -> Long = System::currentTimeMillis,
) : HttpCrawlSource(http) {

    override val name = PriceQuoteSource.BAMA

    override suspend fun search(query: String, opts: SourceOpts): List<PriceQuote> {
        // A query that resolves to no known car make yields no quotes without sending a request.
        val brand = resolveCarBrand(query) ?: return emptyList()
        if (brand.bama == null) return emptyList() // no Bama token for this make

        // Captured once before any fetch, so every listing from this search carries the same
        // timestamp, including listings from a fallback fetch.
        val crawledAt = isoAt(now())
        // An empty filter list counts as no filters, so there is no fallback fetch and no
        // onFiltered call.
        val filters = opts.searchParams?.takeIf { it.isNotEmpty() }
        var data = fetchAds(brand.bama, filters, opts)
        // Filters that match no rows fall back to an unfiltered search.
        if (filters != null && data.data?.ads.isNullOrEmpty()) {
            // onFiltered is not invoked on this path, because the returned rows are unfiltered.
            data = fetchAds(brand.bama, null, opts)
        } else if (filters != null) {
            opts.onFiltered?.invoke() // filters applied and yielded at least one row
        }
        return parseBamaListings(data, query, crawledAt, opts.limit)
    }

    private suspend fun fetchAds(
        bamaBrand: String,
        filters: List<CrawlSearchParam>?,
        opts: SourceOpts,
    ): BamaSearchResponse {
        // Baseline params first; search-param filters override the same keys.
        val url = SEARCH_BASE + "?" + queryStringWith(
            listOf(
                "category" to "car",
                "brand" to bamaBrand, // SOURCE token only — never display text
                "pageIndex" to "0",
            ),
            filters,
        )
        val response = fetch(
            FetchRequest(
                url = url,
                headers = CrawlHeaders.of(
                    "Accept" to "application/json",
                    "Referer" to "https://bama.ir/car",
                ),
                timeoutMs = opts.timeoutMs,
            ),
            opts,
            "search",
        )
        // A non-success status throws IllegalStateException; the empty-result fallback only covers
        // successful responses.
        check(response.ok) { "bama search ${response.status}" }
        return providerJson.decodeFromString(response.text())
    }

    private companion object {
        // Bama search API endpoint.
        const val SEARCH_BASE = "https://bama.ir/cad/api/search"
    }
}
