/*
 * Carries one result record in which id and ok are required and every other field is optional.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept input without those keys, and default encoding leaves them
 * out.
 */
@Serializable
public data class PartnerPageResult(
    val id: String,
    val ok: Boolean,
    val status: Long? = null,
    val finalUrl: String? = null,
    val bytes: Long? = null,
    val truncated: Boolean? = null,
    val elapsedMs: Long? = null,
    val error: String? = null,
)
