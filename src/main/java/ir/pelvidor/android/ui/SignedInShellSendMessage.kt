package ir.pelvidor.android.ui

import ir.pelvidor.chat.ConversationStore

/**
 * pageUrl may be null; text and pageUrl reach the store unchanged.
 */
internal class SignedInShellSendMessage(private val store: ConversationStore) : (String, String?) -> Unit {
    override fun invoke(text: String, pageUrl: String?) {
        store.send(text, pageUrl)
    }
}
