/*
 * Defines the closed set of chat events, serialized polymorphically through kotlinx.serialization,
 * where each subtype is written and read under its @SerialName tag, so changing a tag breaks
 * decoding of events from the other side. Most events refer to a message only by messageId, while
 * completion and cancellation carry a whole ChatMessage and session updates a whole ChatSession.
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ChatEvent {
    /**
     * Nullable fields with a default, such as waitingForAgent, may be absent from the input and
     * then decode as null.
     */
    @Serializable
    @SerialName("message.stage")
    data class MessageStage(
        val messageId: String,
        val stage: AssistantStage,
        val waitingForAgent: Boolean? = null
    ) : ChatEvent

    @Serializable
    @SerialName("message.attachment")
    data class MessageAttachment(
        val messageId: String,
        val attachment: Attachment,
        val index: Long
    ) : ChatEvent

    @Serializable
    @SerialName("crawl.progress")
    data class CrawlProgress(
        val messageId: String,
        val query: String,
        val sources: List<CrawlSourceProgress>,
        val research: Boolean? = null
    ) : ChatEvent

    /**
     * current and currentQuery default to null, so a batch update can report only the counts.
     */
    @Serializable
    @SerialName("batch.progress")
    data class BatchProgress(
        val messageId: String,
        val total: Long,
        val completed: Long,
        val failed: Long,
        val current: Long? = null,
        val currentQuery: String? = null
    ) : ChatEvent

    @Serializable
    @SerialName("message.completed")
    data class MessageCompleted(val message: ChatMessage) : ChatEvent

    @Serializable
    @SerialName("session.updated")
    data class SessionUpdated(val session: ChatSession) : ChatEvent

    @Serializable
    @SerialName("message.failed")
    data class MessageFailed(
        val messageId: String,
        val error: String
    ) : ChatEvent

    /**
     * Unlike MessageFailed, which sends only the id and an error string, cancellation carries the
     * full message.
     */
    @Serializable
    @SerialName("message.cancelled")
    data class MessageCancelled(val message: ChatMessage) : ChatEvent
}
