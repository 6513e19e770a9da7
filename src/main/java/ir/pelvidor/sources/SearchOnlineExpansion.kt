/*
 * Expands one ranked product into price quotes through the source's expandProduct;
 * searchOnlineExpansions runs one call per product concurrently.
 */
package ir.pelvidor.sources

import ir.pelvidor.parse.RankedProduct
import ir.pelvidor.wire.PriceQuote

internal suspend fun searchOnlineExpansion(
    source: TorobSource,
    p: RankedProduct,
    opts: SourceOpts,
    apiDeadline: Long,
    stamp: String,
): List<PriceQuote> = source.expandProduct(p, opts, apiDeadline, stamp)
