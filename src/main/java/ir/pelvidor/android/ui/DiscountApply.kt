/*
 * Adapts the billing store's discount call into a plain (String) -> Unit callback.
 */
package ir.pelvidor.android.ui

import ir.pelvidor.chat.BillingStore

/** Applies a discount code. */
internal class DiscountApply(private val store: BillingStore) : (String) -> Unit {
    override fun invoke(code: String) = store.applyDiscount(code)
}
