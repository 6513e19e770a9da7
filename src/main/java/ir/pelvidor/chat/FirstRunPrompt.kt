package ir.pelvidor.chat

/** Which once-only prompt is due. */
enum class FirstRunPrompt {
    /**
     * When both are due, FirstRunPrompts.due returns SETUP first.
     */
    SETUP,
    RATE,
}
