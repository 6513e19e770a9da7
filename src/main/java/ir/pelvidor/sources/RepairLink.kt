package ir.pelvidor.sources

import ir.pelvidor.wire.PriceQuote

// Resolve one quote's offer url while its index is within the cap; otherwise, or if nothing resolves, keep it.
internal suspend fun repairLink(
    i: Int, limit: Int, s: TorobSource, q: PriceQuote, o: SourceOpts, stop: Long,
): PriceQuote {
    // Indexes at or past limit make no request; limit 0 skips all.
    if (i >= limit) return q
    return s.resolveOfferUrl(q, o, stop) ?: q
}
