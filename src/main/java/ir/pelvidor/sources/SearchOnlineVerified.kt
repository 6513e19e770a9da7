package ir.pelvidor.sources

import ir.pelvidor.wire.CrawlSourceStatus
import ir.pelvidor.wire.PriceQuote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async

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
    val siteName = offer.siteName?.trim()?.takeIf { it.isNotEmpty() }
    siteName?.let { opts.onProgress?.invoke(it, CrawlSourceStatus.SEARCHING) }
    val verified = source.verifyOffer(offer, opts, shopBudget, deadline, query, stamp)
    // DONE is skipped if verifyOffer throws.
    siteName?.let { opts.onProgress?.invoke(it, CrawlSourceStatus.DONE) }
    return verified
}

/**
 * Verify up to [verifyLimit] offers in parallel, in input order. Each verification
 * is independent, so they run concurrently (async/awaitAll).
 */
suspend fun CoroutineScope.searchOnlineVerified(
  offers: List<PriceQuote>, verifyLimit: Int, source: TorobSource,
  opts: SourceOpts, shopBudget: Long, deadline: Long,
  query: String, stamp: String,
): List<PriceQuote> = offers.take(verifyLimit)
  .map { async { searchOnlineVerified(it, source, opts, shopBudget, deadline, query, stamp) } }
  .awaitAll()
