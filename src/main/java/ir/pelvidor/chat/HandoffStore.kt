/*
 * Holds the pending handoff that GoogleHandoff writes, then reads and clears.
 */
package ir.pelvidor.chat

interface HandoffStore {
    fun read(): PendingHandoff?
    fun write(value: PendingHandoff)
    fun clear()
}
