package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * Chat message resource: text, attachments and timestamps, plus optional
 * error, token usage, batch progress and origin.
 */
@Serializable
data class ChatMessage(
    val id: String,
    val sessionId: String,
    val role: ChatRole,
    val status: MessageStatus,
    val text: String,
    /** Attachments of the message; may be empty. */
    val attachments: List<Attachment>,
    val createdAt: String,
    val updatedAt: String,
    /** Error string, when the reply failed. */
    val error: String? = null,
    /** Token usage, when reported. */
    val usage: TokenUsage? = null,
    /** Batch progress, when present. */
    val batch: BatchProgress? = null,
    /** Optional origin of the message. */
    val origin: String? = null,
)
