/*
 * Serializable enum of rate sources; each constant is encoded and decoded under its lowercase
 * serial name, not its Kotlin name.
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RateSourceName {
    @SerialName("tgju") TGJU,

    @SerialName("bonbast") BONBAST,

    @SerialName("ice") ICE,

    @SerialName("cbi") CBI,
}
