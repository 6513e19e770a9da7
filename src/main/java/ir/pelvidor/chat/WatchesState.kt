/*
 * An immutable snapshot of watches and counts whose defaults give an empty, idle, online state.
 */
package ir.pelvidor.chat

import ir.pelvidor.wire.PriceWatch

data class WatchesState(
    val watches: List<PriceWatch> = emptyList(),
    val activeCount: Int = 0,
    val maxActive: Int = 0,
    val loading: Boolean = false,
    val offline: Boolean = false,
)
