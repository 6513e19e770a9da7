/*
 * Holds one probe as serializable data: its target URL, mode, and time and byte limits.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * Headers and readyScript default to null, so decoding accepts input that omits them.
 */
@Serializable
data class ProbeRequest(
    val id: String,
    val url: String,
    val mode: ProbeMode,
    val timeoutMs: Long,
    val maxBytes: Long,
    val headers: Map<String, String>? = null,
    val readyScript: String? = null,
)
