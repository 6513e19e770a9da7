package ir.pelvidor.sources

import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource

/**
 * One price-quote source. `search` resolves to normalized listings, or `[]` if the source yielded
 * nothing.
 */
interface CrawlSource {
    val name: PriceQuoteSource
    /**
     * An empty list means no matches; a failed fetch may throw instead.
     */
    suspend fun search(query: String, opts: SourceOpts): List<PriceQuote>
}
