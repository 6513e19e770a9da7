/*
 * No-argument callback that forwards each call to the conversation store's dismissError().
 */
package ir.pelvidor.android.ui

import ir.pelvidor.chat.ConversationStore

internal class SignedInShellDismissErrorAction(private val store: ConversationStore) : () -> Unit {
    override fun invoke() {
        store.dismissError()
    }
}
