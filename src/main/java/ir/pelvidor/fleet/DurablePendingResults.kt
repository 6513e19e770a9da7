package ir.pelvidor.fleet

import ir.pelvidor.agent.AgentStateStore
import ir.pelvidor.agent.DEFAULT_TTL_MS
import ir.pelvidor.agent.PendingEntry
import ir.pelvidor.agent.PendingResults
import ir.pelvidor.wire.CrawlResult
import ir.pelvidor.wire.wireJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Durable backing for [PendingResults].
 *
 * Wraps the in-memory [PendingResults] core and adds persistence: the snapshot
 * is written to an [AgentStateStore] after every mutation and restored on
 * construction. A snapshot that cannot be decoded is deleted.
 */
class DurablePendingResults(
    private val store: AgentStateStore,
    ttlMs: Long = DEFAULT_TTL_MS,
    now: () -> Long = System::currentTimeMillis,
    private val key: String = STATE_KEY,
) {
    private val inner = PendingResults(ttlMs, now)

    init {
        // Runs during construction, so size already counts restored entries before any add.
        restore()
    }

    val size: Int get() = inner.size

    fun add(result: CrawlResult) {
        inner.add(result)
        persist()
    }

    fun takeDeliverable(): List<CrawlResult> {
        val out = inner.takeDeliverable()
        // Persists after every take, since taking can change what the queue holds.
        persist()
        return out
    }

    fun ack(id: String) {
        inner.ack(id)
        persist()
    }

    fun attemptsFor(id: String): Int = inner.attemptsFor(id)

    private fun persist() {
        val entries = inner.snapshot().map { Stored(it.result, it.expiresAt, it.attempts) }
        // An empty queue removes the key, so a later restore finds nothing instead of an empty
        // list.
        if (entries.isEmpty()) {
            store.delete(key)
            return
        }
        // A failed write is ignored; memory stays current and the next mutation writes the full
        // snapshot again.
        runCatching { store.write(key, wireJson.encodeToString(ListSerializer(Stored.serializer()), entries)) }
    }

    private fun restore() {
        val raw = store.read(key) ?: return
        val entries = runCatching {
            wireJson.decodeFromString(ListSerializer(Stored.serializer()), raw)
        }.onFailure {
            // Unreadable snapshot: drop it.
            store.delete(key)
        }.getOrNull() ?: return
        inner.restore(entries.map { PendingEntry(it.result, it.expiresAt, it.attempts) })
    }

    @Serializable
    private data class Stored(
        val result: CrawlResult,
        val expiresAt: Long,
        val attempts: Int,
    )

    companion object {
        /** Store key for the queue snapshot. */
        const val STATE_KEY: String = "pending-results"
    }
}
