// Stand-in for Myket's billing result types (see IabHelper.kt).
package ir.myket.billingclient.util

/**
 * Keeps the message as given, unlike Myket, which adds the response's description.
 */
class IabResult(val response: Int, val message: String?) {
    val isSuccess: Boolean get() = response == 0
    val isFailure: Boolean get() = !isSuccess
}

class Inventory(val allPurchases: List<Purchase>)

data class Purchase(
    val itemType: String,
    val purchaseState: Int,
    val sku: String?,
    val token: String?,
    val originalJson: String? = null,
    val signature: String? = null,
)
