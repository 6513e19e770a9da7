package ir.pelvidor.chat

/** The two quota scopes the credit balance reports: short and week. */
enum class CreditScope {
    SHORT,
    WEEK,
}
