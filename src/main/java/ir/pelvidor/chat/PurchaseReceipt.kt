package ir.pelvidor.chat

/**
 * The raw store receipt — what [PurchaseGateway] has in hand after a buy or a restore.
 * `purchaseToken`'s meaning is store-specific; nothing here interprets it.
 */
data class PurchaseReceipt(
    val productId: String,
    val purchaseToken: String,
    /** The store's signed per-purchase JSON, when available. */
    val originalJson: String? = null,
    /** The signature over [originalJson], companion to it and equally optional. */
    val dataSignature: String? = null,
)
