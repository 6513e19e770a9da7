package ir.pelvidor.chat

import ir.pelvidor.wire.AssistantStage
import ir.pelvidor.wire.BatchProgress
import ir.pelvidor.wire.ChatMessage
import ir.pelvidor.wire.ChatRole
import ir.pelvidor.wire.CrawlSourceProgress
import ir.pelvidor.wire.MessageStatus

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
