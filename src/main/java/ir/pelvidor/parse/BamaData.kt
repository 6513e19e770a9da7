/*
 * Wraps the ad list for decoding; a missing ads key gives null rather than an empty list.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
data class BamaData(
    val ads: List<BamaAd>? = null
)
