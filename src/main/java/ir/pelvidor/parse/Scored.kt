/*
 * Pairs a quote with its token score and source position, so rankAndCap can break score ties by
 * original order.
 */
package ir.pelvidor.parse

import ir.pelvidor.wire.PriceQuote

internal class Scored(val quote: PriceQuote, val tokenScore: Int, val index: Int)
