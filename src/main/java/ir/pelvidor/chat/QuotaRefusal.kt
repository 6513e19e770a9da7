package ir.pelvidor.chat

/**
 * What a credit refusal means once it's been sorted on whether it has a reset time to
 * show. Produced by [classifyQuotaRefusal].
 */
sealed interface QuotaRefusal {
    /** The window will free up on its own at [resetsAt]. */
    data class Wait(val window: CreditScope, val resetsAt: String, val limit: Long) : QuotaRefusal

    /**
     * No reset time was given, so waiting does not answer it.
     */
    data class TooLarge(val window: CreditScope, val limit: Long) : QuotaRefusal

    /** Token budget or no recognisable body — no figure to surface. */
    data object Tokens : QuotaRefusal
}
