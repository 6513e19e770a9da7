package ir.pelvidor.net

import ir.pelvidor.wire.PriceQuoteSource

/** One page a browser scrape loaded, for [CrawlLogCollector.recordPage]; [html] is the captured DOM, if any. */
data class PageRecord(
    val source: PriceQuoteSource,
    val phase: String,
    val url: String,
    val label: String?,
    val finalUrl: String?,
    val ok: Boolean,
    val error: String?,
    val startedAtMs: Long,
    val durationMs: Long,
    val html: String?,
)
