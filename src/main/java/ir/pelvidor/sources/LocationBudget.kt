package ir.pelvidor.sources

import java.util.concurrent.atomic.AtomicInteger

/**
 * A shared budget for location page fetches, bounding how many may be made.
 *
 * Thread-safe.
 */
class LocationBudget(remaining: Int) {
    private val left = AtomicInteger(remaining)

    /** Reserve one fetch. Returns false once the budget is spent. */
    fun claim(): Boolean {
        while (true) {
            val cur = left.get()
            if (cur <= 0) return false
            // On a lost race, retry with the fresh count, so concurrent claims never drive it
            // below zero.
            if (left.compareAndSet(cur, cur - 1)) return true
        }
    }

    /**
     * A negative starting budget reports as 0.
     */
    val remaining: Int get() = left.get().coerceAtLeast(0)
}
