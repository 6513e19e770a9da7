package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/** Per-source summary run stats. */
@Serializable
data class CrawlSourceReport(
    val source: PriceQuoteSource,
    /** Listings this source kept/emitted. */
    val count: Long,
    val ok: Boolean,
    /** Failure message, if any. */
    val error: String? = null,
    val durationMs: Long? = null,
    /** Per-action trace. */
    val steps: List<CrawlStepReport>? = null,
)
