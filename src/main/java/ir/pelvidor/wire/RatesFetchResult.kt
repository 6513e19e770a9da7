/*
 * Holds the outcome of one rates fetch: its quotes, plus optional source reports, page details,
 * timing and error.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * Only id and quotes are required when decoding; an omitted optional field defaults to null.
 */
@Serializable
data class RatesFetchResult(
    val id: String,
    val quotes: List<RateQuote>,
    val sources: List<RateSourceReport>? = null,
    val pageSource: RateSourceName? = null,
    val pageUrl: String? = null,
    val elapsedMs: Long? = null,
    val error: String? = null,
)
