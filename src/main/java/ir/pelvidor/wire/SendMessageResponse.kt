/*
 * Serializable response pairing the sent message, the assistant's answer and the chat session.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponse(
    val userMessage: ChatMessage,
    val assistantMessage: ChatMessage,
    val session: ChatSession,
)
