package ir.pelvidor.fleet

// Ack wait for a log post, and the bounded retry budget and delay when no ack
// arrives.
private const val LOG_ACK_TIMEOUT_MS = 20_000L
/**
 * At most three posts, so ack waiting totals at most 3 × 20 s = 60 s.
 */
private const val LOG_MAX_ATTEMPTS = 3
private const val LOG_RETRY_DELAY_MS = 2_000L

// Ack wait for a correlated result send.
private const val RESULT_ACK_TIMEOUT_MS = 10_000L
