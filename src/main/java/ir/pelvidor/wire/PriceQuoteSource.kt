/*
 * Wire enum of price quote sources, each encoded and decoded by its lowercase SerialName string
 * rather than its constant name.
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PriceQuoteSource {
    @SerialName("torob") TOROB,
    @SerialName("digikala") DIGIKALA,
    @SerialName("emalls") EMALLS,
    @SerialName("google") GOOGLE,
    @SerialName("bama") BAMA,
    @SerialName("divar") DIVAR,
    @SerialName("hamrah") HAMRAH,
}
