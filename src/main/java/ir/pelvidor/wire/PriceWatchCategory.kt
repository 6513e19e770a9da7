/*
 * Wire enum of watch categories; default Json decoding rejects any string outside these three
 * names.
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PriceWatchCategory {
    @SerialName("general") GENERAL,
    @SerialName("car") CAR,
    @SerialName("motorcycle") MOTORCYCLE,
}
