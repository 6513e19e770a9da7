/*
 * Carries the outcome of a single probe as a record that kotlinx.serialization can encode and
 * decode.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * Only id and ok must be present when decoding; any other missing key decodes to null.
 */
@Serializable
data class ProbeResult(
    val id: String,
    val ok: Boolean,
    val status: Long? = null,
    val finalUrl: String? = null,
    val contentType: String? = null,
    val headers: Map<String, String>? = null,
    val bytes: Long? = null,
    val truncated: Boolean? = null,
    val elapsedMs: Long? = null,
    val error: String? = null,
)
