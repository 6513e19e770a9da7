/*
 * Sealed result of a subscribe call: a receipt when bought, otherwise cancelled, unavailable or
 * failed with a reason.
 */
package ir.pelvidor.chat

sealed interface PurchaseOutcome {
    data class Bought(val receipt: PurchaseReceipt) : PurchaseOutcome
    data object Cancelled : PurchaseOutcome
    data object Unavailable : PurchaseOutcome
    data class Failed(val reason: String) : PurchaseOutcome
}
