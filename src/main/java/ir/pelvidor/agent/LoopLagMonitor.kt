package ir.pelvidor.agent

import kotlin.math.roundToLong

/** How often lag is sampled. */
public const val SAMPLE_INTERVAL_MS: Long = 500L

/**
 * Event-loop lag monitor. A periodic task records how late it fired vs the
 * scheduled time; [takeMaxLagMs] drains the worst lag seen since the last check.
 *
 * Clock-injected: the owner reports each tick via [sampleAt]. NOT thread-safe.
 */
public class LoopLagMonitor(private val intervalMs: Long = SAMPLE_INTERVAL_MS) {

    private var running = false
    private var expectedAt: Long = 0
    private var maxLagMs: Long = 0

    /** Begin sampling. Idempotent. */
    public fun start(now: Long = System.currentTimeMillis()) {
        if (running) return
        running = true
        expectedAt = now + intervalMs
    }

    /** Stop sampling. A later [start] re-arms from its own `now`, so not resetting here is safe. */
    public fun stop() { running = false }
    public fun isRunning(): Boolean = running

    /**
     * Record one tick at [now]. Folds the lag vs the scheduled fire time into the
     * running max, then re-points at the next interval from [now].
     */
    private fun sample(now: Long) {
        val lag = now - expectedAt
        if (lag > maxLagMs) maxLagMs = lag
        expectedAt = now + intervalMs
    }

    /** Return the max loop lag since the last call and reset it. */
    public fun takeMaxLagMs(): Long {
        val out = peekMaxLagMs()
        maxLagMs = 0L
        return out
    }

    public fun peekMaxLagMs(): Long = maxLagMs.toDouble().roundToLong().coerceAtLeast(0L)

    /** Drive one sample at the given time. */
    public fun sampleAt(now: Long) = sample(now)

    /** Re-point the schedule from [now] without recording lag. */
    public fun primeAt(now: Long) { expectedAt = now + intervalMs }
}
