/*
 * Two rate markets, serialized as the lowercase strings free and official.
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RateMarket {
    @SerialName("free")
    FREE,

    @SerialName("official")
    OFFICIAL,
}
