package ir.pelvidor.sources

import ir.pelvidor.wire.PriceQuote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Online and walk-in searches run concurrently; online stays best-effort when walk-in prices exist.
internal suspend fun search(
    scope: CoroutineScope,
    opts: SourceOpts,
    cityId: String,
    source: TorobSource,
    query: String,
    deadline: Long,
    recency: String,
): List<PriceQuote> {
    // Fire both paths first so the online ranking and the walk-in run concurrently.
    val onlineDeferred = scope.async { searchOnlineResult(source, query, opts) }
    val inPersonDeferred = scope.async { searchWalkIn(source, query, cityId, opts, deadline, recency) }
    val onlineResult = onlineDeferred.await()
    val inPerson = inPersonDeferred.await()
    // The walk-in covered this city: tell the caller.
    if (inPerson.covered) opts.onCityCovered?.invoke(cityId)
    // Report the sellers found in the walk-in quotes.
    source.reportSellers(inPerson.quotes, opts.onProgress)
    // Online errors are swallowed only when walk-in found quotes; with none, the error propagates.
    val onlineQuotes = onlineResult.getOrElse {
        if (inPerson.quotes.isEmpty()) throw it
        emptyList()
    }
    // Walk-in quotes come first, so take(limit) drops online results before any walk-in ones.
    return (inPerson.quotes + onlineQuotes).take(opts.limit)
}
