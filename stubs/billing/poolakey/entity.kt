// Stand-in for Poolakey's purchase entities (see Payment.kt).
package ir.cafebazaar.poolakey.entity

enum class PurchaseState { PURCHASED, REFUNDED }

data class PurchaseInfo(
    val productId: String,
    val purchaseToken: String,
    val purchaseState: PurchaseState,
    val originalJson: String = "",
    val dataSignature: String = "",
)
