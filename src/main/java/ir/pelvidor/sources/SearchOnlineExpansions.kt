package ir.pelvidor.sources

import ir.pelvidor.parse.RankedProduct
import ir.pelvidor.wire.PriceQuote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Expands the first [expandProducts] ranked products in parallel,
 * collecting one `List<PriceQuote>` per product.
 */
internal suspend fun CoroutineScope.searchOnlineExpansions(
    ranked: List<RankedProduct>,
    expandProducts: Int,
    source: TorobSource,
    opts: SourceOpts,
    apiDeadline: Long,
    stamp: String,
): List<List<PriceQuote>> = ranked
    .take(expandProducts)
    .map { p -> async { searchOnlineExpansion(source, p, opts, apiDeadline, stamp) } }
    .awaitAll()
