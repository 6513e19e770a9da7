package ir.pelvidor.sources

import ir.pelvidor.parse.InStoreRow
import ir.pelvidor.parse.withContactInfo
import ir.pelvidor.wire.PriceQuote

// Only the first three rows get a contact lookup; later rows return their quote unchanged.
internal suspend fun searchInPersonQuoteFetch(
    i: Int,
    row: InStoreRow,
    source: TorobSource,
    opts: SourceOpts,
    apiDeadline: Long,
): PriceQuote {
    // i is the row's position in the kept list, so only indexes 0, 1 and 2 fetch contacts.
    if (i >= 3) return row.quote
    val info = source.fetchContact(row.offer, opts, apiDeadline)
    return withContactInfo(row.quote, info)
}
