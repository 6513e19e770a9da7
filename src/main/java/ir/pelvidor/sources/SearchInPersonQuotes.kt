package ir.pelvidor.sources

import ir.pelvidor.parse.InStoreRow
import ir.pelvidor.wire.PriceQuote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Runs one [searchInPersonQuoteFetch] per kept [InStoreRow] in parallel,
 * keeping the rows' order. Only the first rows get their contact info
 * refreshed; the rest keep their quote as it is.
 */
internal suspend fun CoroutineScope.searchInPersonQuotes(
    kept: List<InStoreRow>,
    source: TorobSource,
    opts: SourceOpts,
    apiDeadline: Long,
): List<PriceQuote> = kept
    .mapIndexed { i, r -> async { searchInPersonQuoteFetch(i, r, source, opts, apiDeadline) } }
    .awaitAll()
