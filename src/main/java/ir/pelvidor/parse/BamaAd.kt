/*
 * Holds one serializable ad record; any field missing from the input is left null.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
data class BamaAd(
    val type: String? = null,
    val detail: BamaDetail? = null,
    val image: String? = null,
    val price: BamaPrice? = null
)
