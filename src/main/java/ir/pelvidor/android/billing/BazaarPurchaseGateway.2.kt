package ir.pelvidor.android.billing

import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.PurchaseState
import ir.pelvidor.chat.PurchaseReceipt

private const val TAG = "ppf.billing"

/**
 * Describes a failure by its exception CLASS + message, falling back to "no message"
 * when the throwable carries none.
 */
private fun Throwable.reason(): String = "${javaClass.simpleName}: ${message ?: "no message"}"

/** A [PurchaseInfo] is qualifying only if it is PURCHASED and carries the verification material. */
private fun PurchaseInfo.receipt(): PurchaseReceipt? {
    // Pending or refunded purchases, or ones missing a token or product id, yield null rather than
    // a partial receipt.
    if (purchaseState != PurchaseState.PURCHASED ||
        purchaseToken.isBlank() ||
        productId.isBlank()
    ) return null
    // Blank JSON or signature is passed as null, never an empty string.
    return PurchaseReceipt(
        productId,
        purchaseToken,
        originalJson.takeIf { it.isNotBlank() },
        dataSignature.takeIf { it.isNotBlank() },
    )
}
