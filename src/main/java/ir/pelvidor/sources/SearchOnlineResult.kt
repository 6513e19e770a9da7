package ir.pelvidor.sources

import ir.pelvidor.wire.PriceQuote
import java.util.concurrent.CancellationException

// Online search with its failure captured, so walk-in results can still be returned.
internal suspend fun searchOnlineResult(
    source: TorobSource, query: String, opts: SourceOpts,
): Result<List<PriceQuote>> = try {
    Result.success(source.searchOnline(query, opts, 3))
} catch (e: CancellationException) {
    // Rethrow cancellation so a cancelled scope stops instead of becoming a failed Result.
    throw e
} catch (e: Throwable) {
    Result.failure(e)
}
