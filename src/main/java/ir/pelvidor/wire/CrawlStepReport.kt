package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/** One step of a crawl job, with its duration and outcome. */
@Serializable
public data class CrawlStepReport(
    val label: String,
    val durationMs: Long,
    val ok: Boolean,
    val error: String? = null,
)
