package ir.pelvidor.chat

import ir.pelvidor.wire.AssistantStage
import ir.pelvidor.wire.BatchProgress
import ir.pelvidor.wire.ChatMessage
import ir.pelvidor.wire.ChatRole
import ir.pelvidor.wire.CrawlSourceProgress
import ir.pelvidor.wire.MessageStatus
import ir.pelvidor.wire.ChatEvent

/**
 * The complete state of one conversation. Live progress is kept in [crawlByMessage],
 * [stageByMessage] and [batchByMessage], keyed by message id. The active (latest pending)
 * activity is derived from those keyed maps rather than stored, so it can never go stale.
 */
data class ConversationState(
    val messages: List<ChatMessage> = emptyList(),
    /** Live per-source crawl progress, keyed by assistant message id. */
    val crawlByMessage: Map<String, List<CrawlSourceProgress>> = emptyMap(),
    /** Live stage label, keyed by the message it decorates. */
    val stageByMessage: Map<String, AssistantStage> = emptyMap(),
    /** Live discovery-batch progress, keyed by the message it decorates. */
    val batchByMessage: Map<String, BatchProgress> = emptyMap(),
    val sending: Boolean = false,
    val loading: Boolean = false,
    val error: ConversationError? = null,
) {
    /** The latest assistant message still pending, if any. */
    val pending: ChatMessage?
        get() = messages.lastOrNull { it.role == ChatRole.ASSISTANT && it.status == MessageStatus.PENDING }

    /** Live crawl progress to show: the pending message's sources, else none. */
    val activeCrawl: List<CrawlSourceProgress>
        get() = pending?.let { crawlByMessage[it.id] } ?: emptyList()

    /** Live stage label for the pending message, if any. */
    val activeStage: AssistantStage?
        get() = pending?.let { stageByMessage[it.id] }

    /** Batch progress for the pending message: the live entry, else the batch on the message. */
    val activeBatch: BatchProgress?
        get() = pending?.let { batchByMessage[it.id] ?: it.batch }
}

fun ConversationState.reduce(event: ChatEvent): ConversationState = when (event) {
    is ChatEvent.MessageCompleted -> upsert(event.message).clearProgress(event.message.id)
    is ChatEvent.MessageCancelled -> upsert(event.message).clearProgress(event.message.id)
    is ChatEvent.MessageFailed -> {
        val existing = messages.firstOrNull { it.id == event.messageId }
        // A failure for a message not yet seen creates an assistant message for it, taking the
        // session id from the first message, or an empty one when there are none.
        val updated =
            existing?.copy(status = MessageStatus.FAILED, error = event.error)
                ?: ChatMessage(
                    id = event.messageId,
                    sessionId = messages.firstOrNull()?.sessionId ?: "",
                    role = ChatRole.ASSISTANT,
                    status = MessageStatus.FAILED,
                    "",
                    emptyList(),
                    "",
                    "",
                    error = event.error,
                )
        upsert(updated).clearProgress(event.messageId)
    }
    is ChatEvent.CrawlProgress -> copy(crawlByMessage =
        crawlByMessage + (event.messageId to event.sources))
    is ChatEvent.MessageStage -> copy(stageByMessage =
        stageByMessage + (event.messageId to event.stage))
    is ChatEvent.BatchProgress -> {
        val progress = BatchProgress(
            total = event.total,
            completed = event.completed,
            failed = event.failed,
            status = "running",
            current = event.current,
            currentQuery = event.currentQuery,
        )
        copy(batchByMessage = batchByMessage + (event.messageId to progress))
    }
    is ChatEvent.MessageAttachment -> {
        val target = messages.firstOrNull { it.id == event.messageId }
        // Attachments for an unknown message, or one no longer PENDING, leave the state unchanged.
        if (target == null || target.status != MessageStatus.PENDING) this
        // Attachments already received at this index are ignored.
        else if (event.index < target.attachments.size) this
        else upsert(target.copy(attachments = target.attachments + event.attachment))
    }
    is ChatEvent.SessionUpdated -> this
}

// Fetched messages come first, keeping the local copy where it is newer;
// local messages missing from the fetched list are kept after them.
fun ConversationState.mergeFetched(fetched: List<ChatMessage>): ConversationState {
    val incomingIds = fetched.map { it.id }.toHashSet()
    val localById = messages.associateBy { it.id }
    val mergedFetched = fetched.map { incoming ->
        val local = localById[incoming.id]
        when {
            // Only a strictly newer local copy wins; on equal updatedAt the fetched copy replaces
            // it.
            local != null && local.updatedAt > incoming.updatedAt -> local
            else -> incoming
        }
    }
    val preserved = messages.filterNot { it.id in incomingIds }
    return copy(messages = mergedFetched + preserved)
}

fun ConversationState.upsert(message: ChatMessage): ConversationState {
    val idx = messages.indexOfFirst { it.id == message.id }
    // A replaced message keeps its position, and a new one goes to the end.
    val updated = if (idx == -1) messages + message else messages.toMutableList().also { it[idx] = message }
    return copy(messages = updated)
}

/**
 * A finished message keeps no crawl, stage or batch progress. An id with no entry leaves the maps
 * unchanged.
 */
fun ConversationState.clearProgress(messageId: String): ConversationState = copy(
    crawlByMessage = crawlByMessage - messageId,
    stageByMessage = stageByMessage - messageId,
    batchByMessage = batchByMessage - messageId,
)
