package ir.pelvidor.sources

import ir.pelvidor.wire.PriceQuote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Resolve the surviving quotes' links concurrently (each sub-request independent), return in order.
internal suspend fun repairLinks(
    scope: CoroutineScope, kept: List<PriceQuote>, limit: Int,
    source: TorobSource, opts: SourceOpts, stop: Long,
): List<PriceQuote> =
    kept.mapIndexed { i, quote -> scope.async { repairLink(i, limit, source, quote, opts, stop) } }.awaitAll()
