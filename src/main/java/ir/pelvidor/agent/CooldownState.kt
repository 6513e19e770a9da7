/*
 * Holds one site's cooldown fields and round-trips them through a pipe-joined string.
 */
package ir.pelvidor.agent

/** Persisted cooldown state for one site. */
public data class CooldownState(
    val until: Long,
    val consecutiveBlocks: Int,
    val lastBlockedAt: Long,
) {
    public fun encode(): String = "$until|$consecutiveBlocks|$lastBlockedAt"

    public companion object {
        /**
         * Null input, a field count other than three, or any field that fails to parse yields null
         * instead of throwing; e.g. "5|x|3" gives null.
         */
        public fun decode(raw: String?): CooldownState? {
            if (raw == null) return null
            val parts = raw.split('|')
            if (parts.size != 3) return null
            val until = parts[0].toLongOrNull() ?: return null
            val blocks = parts[1].toIntOrNull() ?: return null
            val lastAt = parts[2].toLongOrNull() ?: return null
            return CooldownState(until, blocks, lastAt)
        }
    }
}
