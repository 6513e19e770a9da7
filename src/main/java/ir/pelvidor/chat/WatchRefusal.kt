package ir.pelvidor.chat

/** Reasons a price watch request can be refused. */
enum class WatchRefusal {
    REQUIRES_PLAN,
    FREE_TRIAL_USED,
    LIMIT_REACHED,
    DUPLICATE,
    PAGE_UNREADABLE,
    PAGE_NO_PRICE,
    /** Any other refusal. */
    FAILED,
}
