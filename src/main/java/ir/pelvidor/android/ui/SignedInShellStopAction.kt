/*
 * No-argument callback forwarding each call to the conversation store's stop().
 */
package ir.pelvidor.android.ui

import ir.pelvidor.chat.ConversationStore

internal class SignedInShellStopAction(private val store: ConversationStore) : () -> Unit {
    override fun invoke() {
        store.stop()
    }
}
