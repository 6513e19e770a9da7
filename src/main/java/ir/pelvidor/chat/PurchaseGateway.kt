package ir.pelvidor.chat

/**
 * Where money changes hands. Defined SDK-free and returning receipts, not proof of access.
 */
interface PurchaseGateway {
    /**
     * Each result is one PurchaseOutcome; only Bought carries a receipt.
     */
    suspend fun subscribe(productId: String, payload: String): PurchaseOutcome

    /**
     * Receipts still owned on this account, for restore.
     */
    suspend fun restore(): List<PurchaseReceipt>
}
