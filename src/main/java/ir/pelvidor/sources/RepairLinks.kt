package ir.pelvidor.sources

import ir.pelvidor.wire.PriceQuote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Resolve the surviving quotes' links concurrently (each sub-request independent), return in order.
internal suspend fun repairLinks(
    ls: CoroutineScope, kept: List<PriceQuote>, limit: Int,
    s: TorobSource, o: SourceOpts, stop: Long,
): List<PriceQuote> =
    kept.mapIndexed { i, q -> ls.async { repairLink(i, limit, s, q, o, stop) } }.awaitAll()
