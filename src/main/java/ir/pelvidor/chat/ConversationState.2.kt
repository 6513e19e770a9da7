package ir.pelvidor.chat

import ir.pelvidor.wire.BatchProgress
import ir.pelvidor.wire.ChatEvent
import ir.pelvidor.wire.ChatMessage
import ir.pelvidor.wire.ChatRole
import ir.pelvidor.wire.MessageStatus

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
