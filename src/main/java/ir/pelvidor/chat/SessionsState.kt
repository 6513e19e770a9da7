/*
 * Immutable snapshot of the chat session list with its loading, busy and offline flags.
 */
package ir.pelvidor.chat

import ir.pelvidor.wire.ChatSession

data class SessionsState(
    val sessions: List<ChatSession> = emptyList(),
    val loading: Boolean = false,
    val busy: Boolean = false,
    val offline: Boolean = false,
)
