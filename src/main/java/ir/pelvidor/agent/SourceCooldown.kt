package ir.pelvidor.agent

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Exponential cooldown for one source when it pushes back. Starts at [baseMs] and
 * doubles per consecutive block up to [maxMs]; [noteOk] resets it. While
 * cooling down [remainingMs] is positive.
 *
 * [jitterRatio] adds up to that fraction on top of each wait, scaled by
 * [random]; the defaults are no jitter and Math.random.
 *
 * Clock-injected so it can be driven without real time. NOT thread-safe.
 */
public class SourceCooldown(
    private val baseMs: Long,
    private val maxMs: Long,
    private val escalationResetMs: Long,
    /** Prefixes the cooldown message. */
    private val label: String,
    private val jitterRatio: Double = 0.0,
    private val now: () -> Long = System::currentTimeMillis,
    private val random: () -> Double = Math::random,
    /** Fired after every state change with the new snapshot. */
    private val onChange: (CooldownState) -> Unit = {},
) {
    private var until: Long = 0
    private var consecutiveBlocks: Int = 0
    private var lastBlockedAt: Long = 0

    /** ms until the source may be crawled again; 0 = not cooling. */
    public fun remainingMs(): Long = max(0L, until - now())

    /**
     * Cooldown message: label and remaining seconds, rounded up.
     */
    public fun message(): String = "$label cooling down ${ceil(remainingMs() / 1000.0).toLong()}"

    /** A block was seen: start or extend the cooldown. Returns the new wait, ms. */
    public fun noteBlocked(): Long {
        val at = now()
        val prevLast = lastBlockedAt
        if (prevLast > 0 && at - prevLast > escalationResetMs) consecutiveBlocks = 0
        val prevBlocks = consecutiveBlocks
        lastBlockedAt = at
        consecutiveBlocks += 1
        var base = baseMs
        for (i in 0 until prevBlocks) { if (base >= maxMs) break; base *= 2 } // double, capped
        // Jitter lands after the escalation math, so the next base is exact.
        val jittered = min(base, maxMs).toDouble() * (1 + jitterRatio * random())
        val wait = jittered.roundToLong()
        until = at + wait
        onChange(snapshot())
        return wait
    }

    /** A clean crawl: clear the cooldown and forget the block streak. */
    public fun noteOk() {
        consecutiveBlocks = 0; until = 0
        onChange(snapshot())
    }

    /** Hard reset — as if never blocked. Does not notify. */
    public fun reset() { until = 0; consecutiveBlocks = 0; lastBlockedAt = 0 }

    /** Copy of the current cooldown state. */
    public fun snapshot(): CooldownState =
        CooldownState(until = until, consecutiveBlocks = consecutiveBlocks, lastBlockedAt = lastBlockedAt)

    /** Rehydrate saved state. Does not notify. */
    public fun restore(state: CooldownState) {
        until = state.until
        consecutiveBlocks = state.consecutiveBlocks
        lastBlockedAt = state.lastBlockedAt
    }
}
