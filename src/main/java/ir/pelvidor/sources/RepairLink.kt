package ir.pelvidor.sources

import ir.pelvidor.wire.PriceQuote

// Resolve one quote's offer url while its index is within the cap; otherwise, or if nothing resolves, keep it.
internal suspend fun repairLink(
    i: Int, limit: Int, source: TorobSource, quote: PriceQuote, opts: SourceOpts, stop: Long,
): PriceQuote {
    // Indexes at or past limit make no request; limit 0 skips all.
    if (i >= limit) return quote
    return source.resolveOfferUrl(quote, opts, stop) ?: quote
}
