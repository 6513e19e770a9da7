/*
 * No-argument callback forwarding each call to the billing store's restore().
 */
package ir.pelvidor.android.ui

import ir.pelvidor.chat.BillingStore

internal class SignedInShellRestoreBilling(private val store: BillingStore) : () -> Unit {
    override fun invoke() {
        store.restore()
    }
}
