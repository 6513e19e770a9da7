package ir.pelvidor.sources

import ir.pelvidor.parse.InStoreRow
import ir.pelvidor.parse.RankedProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Fetches every in-person product's store rows concurrently.
 *
 * Order is preserved: the result holds one list of [InStoreRow] per
 * product, in the order of [products].
 */
internal suspend fun CoroutineScope.searchInPersonExpansions(
    products: List<RankedProduct>,
    source: TorobSource,
    cityId: String,
    opts: SourceOpts,
    apiDeadline: Long,
    stamp: String,
): List<List<InStoreRow>?> = products
    .map { p -> async { fetchExpansion(source, p, cityId, opts, apiDeadline, stamp) } }
    .awaitAll()
