/*
 * Wire enum of watch modes, serialized as "market" or "page".
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PriceWatchMode {
    @SerialName("market") MARKET,
    @SerialName("page") PAGE,
}
