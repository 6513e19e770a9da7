package ir.pelvidor.sources

import ir.pelvidor.wire.PriceQuote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async

/**
 * Verify up to [verifyLimit] offers in parallel, in input order. Each verification
 * is independent, so they run concurrently (async/awaitAll).
 */
suspend fun CoroutineScope.searchOnlineVerified(
  offers: List<PriceQuote>, verifyLimit: Int, source: TorobSource,
  opts: SourceOpts, shopBudget: Long, deadline: Long,
  query: String, stamp: String,
): List<PriceQuote> = offers.take(verifyLimit)
  .map { async { verifyQuote(it, source, opts, shopBudget, deadline, query, stamp) } }
  .awaitAll()
