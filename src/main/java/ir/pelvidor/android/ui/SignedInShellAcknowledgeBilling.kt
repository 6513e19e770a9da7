/*
 * No-argument callback forwarding each call to the billing store's acknowledge().
 */
package ir.pelvidor.android.ui

import ir.pelvidor.chat.BillingStore

internal class SignedInShellAcknowledgeBilling(private val store: BillingStore) : () -> Unit {
    override fun invoke() {
        store.acknowledge()
    }
}
