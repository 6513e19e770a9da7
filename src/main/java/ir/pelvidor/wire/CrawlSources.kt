/*
 * Groups price quote sources into fixed lists by category, so a crawl can pick which sources to
 * fan out to.
 */
package ir.pelvidor.wire

/**
 * Source groupings for crawl fan-out.
 */
object CrawlSources {
    val GENERAL: List<PriceQuoteSource> =
        listOf(
            PriceQuoteSource.TOROB,
            PriceQuoteSource.DIGIKALA,
            PriceQuoteSource.EMALLS,
            PriceQuoteSource.GOOGLE,
        )
    val CAR: List<PriceQuoteSource> = listOf(PriceQuoteSource.BAMA, PriceQuoteSource.DIVAR, PriceQuoteSource.HAMRAH)
    /**
     * DIVAR is also in CAR, so ALL already covers this group without adding it.
     */
    val MOTORCYCLE: List<PriceQuoteSource> = listOf(PriceQuoteSource.DIVAR)
    /** Every source: general + car. */
    val ALL: List<PriceQuoteSource> = GENERAL + CAR
}
