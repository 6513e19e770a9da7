package ir.pelvidor.parse

import ir.pelvidor.wire.PriceQuote

/**
 * One normalised product. [isAdv] flags a paid-placement card; [summary] is the card's own
 * quote, when it carries one.
 */
data class RankedProduct(val randomKey: String? = null, val name: String, val image: String? = null, val isAdv: Boolean, val summary: PriceQuote? = null)
