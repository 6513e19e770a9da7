/*
 * Wire enum of price freshness, serialized as "old" or "up_to_date".
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PriceFreshness {
    @SerialName("old") OLD,
    @SerialName("up_to_date") UP_TO_DATE,
}
