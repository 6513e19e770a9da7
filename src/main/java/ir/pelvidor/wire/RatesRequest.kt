/*
 * Serializable request asking the listed rate sources for rates, with an optional millisecond
 * timeout that defaults to null.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class RatesRequest(
    val id: String,
    val sources: List<RateSourceName>,
    val timeoutMs: Long? = null,
)
