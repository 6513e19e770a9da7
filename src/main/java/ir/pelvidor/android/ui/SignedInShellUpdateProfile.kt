package ir.pelvidor.android.ui

import ir.pelvidor.chat.AuthStore

/**
 * email may be null; name and email reach the store unchanged.
 */
internal class SignedInShellUpdateProfile(private val store: AuthStore) : (String, String?) -> Unit {
    override fun invoke(name: String, email: String?) {
        store.updateProfile(name, email)
    }
}
