package ir.pelvidor.sources

import ir.pelvidor.text.Scorer
import ir.pelvidor.wire.PriceQuote
import kotlin.comparisons.compareValues

/**
 * Orders quotes by the [Scorer.score] of their titles, highest first.
 */
class ScoreDescendingComparator(private val scorer: Scorer) : Comparator<PriceQuote> {
    /**
     * Passing b before a reverses the order; both titles are rescored on every comparison.
     */
    override fun compare(a: PriceQuote, b: PriceQuote): Int =
        compareValues(scorer.score(b.title), scorer.score(a.title))
}
