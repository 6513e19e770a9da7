package ir.pelvidor.sources

import ir.pelvidor.agent.AgentStateStore
import ir.pelvidor.agent.InMemoryAgentStateStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlin.math.min

/**
 * Client-side rate limiter for Torob requests.
 *
 * Implements a token bucket: up to [capacity] free calls, refilling at [refillPerWindow] tokens
 * per [windowMs]. Callers that exceed the bucket wait the computed delay plus uniform jitter
 * ([jitterMs]) so bursty crawlers do not retry in lock-step. The bucket state is serialised into
 * the supplied [AgentStateStore].
 *
 * Defaults: 12 tokens, +8 every 75 seconds.
 */
class TorobRateGate(
    private val capacity: Int = BUCKET_CAPACITY,
    refillPerWindow: Int = BUCKET_REFILL,
    windowMs: Long = BUCKET_WINDOW_MS,
    private val jitterMs: Long = JITTER_MS,
    private val store: AgentStateStore = InMemoryAgentStateStore(),
    private val now: () -> Long = System::currentTimeMillis,
    private val random: () -> Double = Math::random,
) {
    /**
     * With defaults, 8 / 75000 ms gives one token about every 9375 ms.
     */
    private val tokensPerMs = refillPerWindow.toDouble() / windowMs.toDouble()
    private var tokens: Double = capacity.toDouble()
    private var lastRefillAt: Long = 0L
    private val mutex = Mutex()
    private var loaded = false

    /**
     * Waits until one token is available. If a deadline is given, refuses to wait past it so
     * higher layers can stop attempting work that cannot finish inside the budget.
     */
    suspend fun acquire(deadline: Long? = null) {
        // The lock is held through the delay, so waiting callers queue behind each other.
        mutex.lock()
        try {
            if (!loaded) {
                restore()
                loaded = true
            }
            refill(now())
            if (tokens < 1.0) {
                val needed = 1.0 - tokens
                // Example with defaults: 0.25 tokens left gives needed 0.75, so 0.75 / (8/75000) =
                // 7031 ms, plus up to 250 ms of jitter.
                val waitMs = (needed / tokensPerMs + (random() * jitterMs)).toLong()
                // Rejecting here happens before any token is taken or state is written, so a
                // refused call leaves the bucket unchanged.
                if (deadline != null && now() + waitMs > deadline) {
                    throw TorobRateBudgetError(waitMs)
                }
                delay(waitMs)
                refill(now())
            }
            tokens -= 1.0
            persist()
        } finally {
            mutex.unlock()
        }
    }

    suspend fun available(): Double {
        mutex.lock()
        try {
            if (!loaded) {
                restore()
                loaded = true
            }
            refill(now())
            return tokens
        } finally {
            mutex.unlock()
        }
    }

    private fun refill(currentTime: Long) {
        // Zero means no reference time yet, so the first call only stamps the clock and adds no
        // tokens.
        if (lastRefillAt == 0L) {
            lastRefillAt = currentTime
            return
        }
        // Clamping keeps a clock that moves backwards from removing tokens.
        val elapsed = (currentTime - lastRefillAt).coerceAtLeast(0L)
        tokens = min(capacity.toDouble(), tokens + elapsed * tokensPerMs)
        lastRefillAt = currentTime
    }

    private fun persist() {
        store.write(STATE_KEY, "$tokens|$lastRefillAt")
    }

    private fun restore() {
        // Missing or malformed state keeps the full starting bucket.
        val raw = store.read(STATE_KEY) ?: return
        val parts = raw.split('|')
        if (parts.size != 2) return
        val parsedTokens = parts[0].toDoubleOrNull() ?: return
        val parsedRefill = parts[1].toLongOrNull() ?: return
        // Ignore timestamps that are unset or lie in the future.
        if (parsedRefill <= 0L || parsedRefill > now()) return
        tokens = parsedTokens.coerceIn(0.0, capacity.toDouble())
        lastRefillAt = parsedRefill
    }

    companion object {
        const val BUCKET_CAPACITY: Int = 12
        const val BUCKET_REFILL: Int = 8
        const val BUCKET_WINDOW_MS: Long = 75_000L
        const val JITTER_MS: Long = 250L
        const val STATE_KEY: String = "torob-bucket"
    }
}
