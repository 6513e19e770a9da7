/*
 * Serializable body pairing a product ID with a purchase token; the JSON and signature strings
 * default to null.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class StoreRedeemRequest(
    val productId: String,
    val purchaseToken: String,
    val originalJson: String? = null,
    val dataSignature: String? = null,
)
