/*
 * Serializable status record of two flags and a paidVia string, with optional SKU and expiry
 * strings defaulting to null.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionStatus(
    val active: Boolean,
    val autoRenewing: Boolean,
    val paidVia: String,
    val sku: String? = null,
    val expiresAt: String? = null,
)
