package ir.pelvidor.sources

import ir.pelvidor.net.CrawlHeaders
import ir.pelvidor.net.FetchRequest
import ir.pelvidor.net.HttpFetcher
import ir.pelvidor.parse.DigikalaProduct
import ir.pelvidor.parse.DigikalaSearchResponse
import ir.pelvidor.parse.rankProducts
import ir.pelvidor.wire.CrawlSearchParam
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource

/**
 * Digikala. Live prices come from the search endpoint, which returns the products
 * matching the query (`data.products[]`); [rankProducts] then picks the best match.
 */
class DigikalaSource(
    http: HttpFetcher,
    private val now: () -> Long = System::currentTimeMillis,
) : HttpCrawlSource(http) {
    override val name: PriceQuoteSource = PriceQuoteSource.DIGIKALA

    override suspend fun search(query: String, opts: SourceOpts): List<PriceQuote> {
        // Taken once before any request, so quotes from either pass share one timestamp.
        val capturedAt = isoAt(now())
        // An empty filter list counts as none: a single plain pass, and onFiltered never fires.
        val filters = opts.searchParams?.takeIf { it.isNotEmpty() }
        // Two passes: constrain to the structured filters first, and only if that
        // empties the list fall back to a plain query.
        var products = fetchProducts(query, filters, opts)
        if (filters != null) {
            // onFiltered fires only when the filtered results are kept.
            if (products.isNotEmpty()) opts.onFiltered?.invoke()
            else products = fetchProducts(query, null, opts)
        }
        return rankProducts(products, query, capturedAt, opts.limit)
    }

    private suspend fun fetchProducts(
        query: String,
        filters: List<CrawlSearchParam>?,
        opts: SourceOpts,
    ): List<DigikalaProduct> {
        val url = "$SEARCH_BASE?${queryStringWith(listOf("q" to query, "page" to "1"), filters)}"
        val res = fetch(
            FetchRequest(
                url = url,
                headers = CrawlHeaders.of("Accept" to "application/json", "Referer" to "https://www.digikala.com/"),
                timeoutMs = opts.timeoutMs,
            ),
            opts,
            phase = "search",
        )
        // A non-OK status throws instead of returning empty, so it never triggers the plain
        // fallback.
        if (!res.ok) error("digikala search ${res.status}")
        // Missing data or products yields an empty list, which does trigger the fallback.
        return providerJson.decodeFromString<DigikalaSearchResponse>(res.text()).data?.products ?: emptyList()
    }

    private companion object {
        const val SEARCH_BASE = "https://api.digikala.com/discovery/api/v1/search"
    }
}
