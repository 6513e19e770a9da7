package ir.pelvidor.android.ui

import ir.pelvidor.chat.AuthStore

/**
 * phoneNumber may be null; name and phoneNumber reach the store unchanged.
 */
internal class SignedInShellUpdateProfile(private val store: AuthStore) : (String, String?) -> Unit {
    override fun invoke(name: String, phoneNumber: String?) {
        store.updateProfile(name, phoneNumber)
    }
}
