/*
 * No-argument callback forwarding each call to the auth store's signOut().
 */
package ir.pelvidor.android.ui

import ir.pelvidor.chat.AuthStore

internal class SignedInShellSignOut(private val store: AuthStore) : () -> Unit {
    override fun invoke() {
        store.signOut()
    }
}
