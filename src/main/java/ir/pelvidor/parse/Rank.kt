package ir.pelvidor.parse

import ir.pelvidor.text.Scorer
import ir.pelvidor.text.makeScorer
import ir.pelvidor.wire.PriceQuote

/**
 * The ranking + caps:
 *  1. token-score every candidate title against the query
 *  2. if ANY candidate scores > 0, drop the zeros (unless [keepUnmatched])
 *  3. stable sort descending by score (ties keep source order)
 *  4. slice to [cap]
 *
 * A query that tokenizes to nothing leaves every score at 0, so the filter keeps all and the
 * sort preserves source order.
 */
fun <T> rankAndCap(
    items: List<T>,
    query: String,
    cap: Int,
    keepUnmatched: Boolean = false,
    toQuote: (T) -> PriceQuote?,
): List<PriceQuote> {
    val scorer = makeScorer(query)
    // i is the position before null quotes are dropped; gaps are harmless since it only breaks
    // ties.
    val scored = items.mapIndexed { i, item ->
        toQuote(item)?.let { Scored(it, scorer.tokenScore(it.title), i) }
    }.filterNotNull()
    val pool = if (!keepUnmatched && scored.any { it.tokenScore > 0 }) scored.filter { it.tokenScore > 0 } else scored
    // Ties fall back to source index, including zeros kept by keepUnmatched.
    return pool.sortedWith(
        compareByDescending<Scored> { it.tokenScore }.thenBy { it.index },
    ).take(cap).map { it.quote }
}
