package ir.pelvidor.chat

import ir.pelvidor.wire.Attachment
import ir.pelvidor.wire.ChatMessage
import ir.pelvidor.wire.ChatRole
import ir.pelvidor.wire.MessageStatus

/**
 * The once-only first-run prompts' schedule.
 *
 * Both open only after a PRICED answer — a completed assistant message
 * carrying live price quotes. The setup prompt opens on the first such
 * answer; the rating invitation opens on the third, and after a deferral
 * ten priced answers on. A second deferral closes it.
 */
object FirstRunPrompts {
    /** First candidate for the rating invitation: the third priced answer. */
    const val RATE_AFTER = 3

    /** Ten priced answers on from a deferral. */
    const val RATE_AGAIN_AFTER = 10

    /** The trailing window of counted message ids kept in the ledger. */
    private const val KEEP_IDS = 50

    /** Ids of the priced answers in [messages]. */
    fun pricedAnswerIds(messages: List<ChatMessage>): List<String> =
        messages
            .filter { message ->
                message.role == ChatRole.ASSISTANT &&
                    message.status == MessageStatus.COMPLETED &&
                    message.attachments.any { it is Attachment.PriceQuotes && it.quotes.isNotEmpty() }
            }.map { it.id }

    /**
     * Folds [messages]' priced answers into [ledger], once per message id.
     * Idempotent: re-recording a settled window counts nothing.
     */
    fun record(
        ledger: PromptLedger,
        messages: List<ChatMessage>,
    ): PromptLedger {
        // Ids trimmed out of the 50-id window are no longer recognised, so a very old message
        // passed in again would be counted twice.
        val fresh = pricedAnswerIds(messages).filterNot { it in ledger.counted }
        if (fresh.isEmpty()) return ledger
        return ledger.copy(
            counted = (ledger.counted + fresh).takeLast(KEEP_IDS),
            pricedAnswers = ledger.pricedAnswers + fresh.size,
        )
    }

    /**
     * The prompt to open now, if any. The setup prompt precedes the rating
     * invitation.
     */
    fun due(
        ledger: PromptLedger,
        canRate: Boolean,
    ): FirstRunPrompt? =
        when {
            // Setup wins whenever it is due, even if the rating threshold is also met.
            !ledger.setupDone && ledger.pricedAnswers >= 1 -> FirstRunPrompt.SETUP
            canRate &&
                !ledger.rateClosed &&
                ledger.pricedAnswers >=
                (ledger.rateDeferredAt?.plus(RATE_AGAIN_AFTER) ?: RATE_AFTER) -> FirstRunPrompt.RATE
            else -> null
        }

    /** Defers the rating invitation — once; a second deferral is dismissal. */
    fun deferRate(ledger: PromptLedger): PromptLedger =
        if (ledger.rateDeferredAt != null) {
            ledger.copy(rateClosed = true)
        } else {
            // The current count is the base for the ten-answer wait.
            ledger.copy(rateDeferredAt = ledger.pricedAnswers)
        }

    /** Closes the rating invitation for good. */
    fun rated(ledger: PromptLedger): PromptLedger = ledger.copy(rateClosed = true)
}
