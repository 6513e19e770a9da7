package ir.pelvidor.sources

import ir.pelvidor.net.CrawlLogCollector
import ir.pelvidor.wire.PriceQuoteSource

/**
 * Options for a rendered-page scrape: the script that tells when the page is
 * ready, the script that extracts its data, a timeout and an optional [label].
 * [cookies] are seeded before the page is loaded, [nativeUserAgent] keeps the
 * platform's own user agent, and [log] / [logSource] / [logPhase] / [logLabel]
 * route crawl-log lines to a collector.
 */
data class ScrapeOptions(
    val readyScript: String,
    val extractScript: String,
    val timeoutMs: Long,
    val label: String? = null,
    val cookies: List<SeedCookie> = emptyList(),
    val nativeUserAgent: Boolean = false,
    val log: CrawlLogCollector? = null,
    val logSource: PriceQuoteSource? = null,
    val logPhase: String? = null,
    val logLabel: String? = null,
)
