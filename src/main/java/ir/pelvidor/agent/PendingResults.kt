package ir.pelvidor.agent

import ir.pelvidor.wire.CrawlResult

/** How long an unacked result stays deliverable. */
public const val DEFAULT_TTL_MS: Long = 180_000L

/**
 * Buffers crawl results until they are acked. Results stay here until [ack]
 * removes them; unacked results are returned again by the next [takeDeliverable].
 *
 * Entries age out after [ttlMs], capping the buffer. [attemptsFor] reports how often
 * an entry was taken; [snapshot] / [restore] copy entries out and back in.
 * Clock-injected so prune and restore can be driven synchronously.
 */
public class PendingResults(
    private val ttlMs: Long = DEFAULT_TTL_MS,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private class Entry(val result: CrawlResult, var expiresAt: Long, var attempts: Int)

    // LinkedHashMap preserves insertion order: deliverables go out oldest-first.
    private val entries: LinkedHashMap<String, Entry> = LinkedHashMap()

    /** Buffer a result fresh (new TTL, zero attempts). Re-adding an id resets it. */
    public fun add(result: CrawlResult) { entries[result.id] = Entry(result, now() + ttlMs, 0) }

    /**
     * Take the current deliverables (after an expiry sweep) for posting. Counts each as
     * an attempt; they leave only on [ack].
     */
    public fun takeDeliverable(): List<CrawlResult> {
        prune()
        return entries.values.map { it.attempts += 1; it.result }
    }

    /** Drop an acked result. No-op if already gone. */
    public fun ack(id: String) { entries.remove(id) }

    /** Drop expired entries. */
    public fun prune() {
        val now = now()
        entries.entries.removeIf { it.value.expiresAt <= now }
    }

    public val size: Int
        get() { prune(); return entries.size }

    /** Times [id] has been taken without an ack (0 if unknown). */
    public fun attemptsFor(id: String): Int = entries[id]?.attempts ?: 0

    /** A copy of the live set. */
    public fun snapshot(): List<PendingEntry> {
        prune()
        return entries.values.map { PendingEntry(it.result, it.expiresAt, it.attempts) }
    }

    /**
     * Re-buffer saved entries. Kept by id (last write wins); expired ones pruned.
     */
    public fun restore(saved: List<PendingEntry>) {
        for (e in saved) entries[e.result.id] = Entry(e.result, e.expiresAt, e.attempts)
        prune()
    }
}
