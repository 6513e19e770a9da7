package ir.pelvidor.chat

/** Per-message metering: should a send cost a question, and when the rating prompt may show. */
data class PromptLedger(
    val counted: List<String> = emptyList(),
    val pricedAnswers: Int = 0,
    val setupDone: Boolean = false,
    val rateDeferredAt: Int? = null,
    /** The rating prompt is finished as far as this install is concerned. */
    val rateClosed: Boolean = false,
)
