/*
 * Keeps one pending handoff in a field; each write replaces the previous one.
 */
package ir.pelvidor.chat

/** In-memory handoff store. */
class MemoryHandoffStore : HandoffStore {
    private var pending: PendingHandoff? = null
    override fun read(): PendingHandoff? = pending
    override fun write(value: PendingHandoff) { pending = value }
    override fun clear() { pending = null }
}
