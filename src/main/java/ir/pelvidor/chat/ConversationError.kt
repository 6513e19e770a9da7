package ir.pelvidor.chat

/** The surfaceable failures of a conversation. */
sealed interface ConversationError {
    data object Load : ConversationError

    data object Send : ConversationError

    data object Cancel : ConversationError

    /**
     * The only case carrying detail: the refusal behind it.
     */
    data class Quota(val refusal: QuotaRefusal) : ConversationError
}
