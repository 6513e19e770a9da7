package ir.pelvidor.sources

import ir.pelvidor.wire.CrawlSourceStatus
import ir.pelvidor.wire.PriceQuote

// Verifies one offer, reporting progress under the offer's trimmed site name when it has one.
internal suspend fun searchOnlineVerified(
    offer: PriceQuote,
    source: TorobSource,
    opts: SourceOpts,
    shopBudget: Long,
    deadline: Long,
    query: String,
    stamp: String,
): PriceQuote {
    // Whitespace-only names count as absent, so such offers report no progress.
    val sourceName = offer.siteName?.trim()?.takeIf { it.isNotEmpty() }
    sourceName?.let { opts.onProgress?.invoke(it, CrawlSourceStatus.SEARCHING) }
    val verified = source.verifyOffer(offer, opts, shopBudget, deadline, query, stamp)
    // DONE is skipped if verifyOffer throws.
    sourceName?.let { opts.onProgress?.invoke(it, CrawlSourceStatus.DONE) }
    return verified
}
