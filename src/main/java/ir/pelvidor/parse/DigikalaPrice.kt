/*
 * Decodes a price JSON object's selling_price and rrp_price keys; an absent key leaves its field
 * null.
 */
package ir.pelvidor.parse

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DigikalaPrice(
    @SerialName("selling_price") val sellingPrice: Long? = null,
    @SerialName("rrp_price") val rrpPrice: Long? = null,
)
