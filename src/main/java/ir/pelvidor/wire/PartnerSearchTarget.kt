/*
 * Serializable partner search endpoint with its URL, millisecond timeout and byte limit.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
public data class PartnerSearchTarget(
    val id: String,
    val label: String,
    val url: String,
    val timeoutMs: Long,
    val maxBytes: Long,
)
