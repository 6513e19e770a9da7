package ir.pelvidor.android.ui

import ir.pelvidor.chat.ConversationStore

/**
 * origin may be null; text and origin reach the store unchanged.
 */
internal class SignedInShellSendMessage(private val store: ConversationStore) : (String, String?) -> Unit {
    override fun invoke(text: String, origin: String?) {
        store.send(text, origin)
    }
}
