/*
 * Serializable record of one price, tying an instrument and market to its currency, source and two
 * timestamp strings.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class RateQuote(
    val instrument: RateInstrument,
    val market: RateMarket,
    val price: Double,
    val currency: Currency,
    val source: RateSourceName,
    val observedAt: String,
    val fetchedAt: String,
)
