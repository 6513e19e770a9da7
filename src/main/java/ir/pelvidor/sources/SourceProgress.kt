/*
 * Pairs a price quote source with its crawl status, plus an optional count and label.
 */
package ir.pelvidor.sources

import ir.pelvidor.wire.CrawlSourceStatus
import ir.pelvidor.wire.PriceQuoteSource

data class SourceProgress(
    val source: PriceQuoteSource,
    val status: CrawlSourceStatus,
    val count: Int? = null,
    val label: String? = null,
)
