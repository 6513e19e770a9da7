/*
 * Serializable report pairing a rate source with an ok flag, a count, and an optional error and
 * duration.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class RateSourceReport(
    val source: RateSourceName,
    val ok: Boolean,
    val count: Long,
    val error: String? = null,
    val durationMs: Long? = null,
)
