/*
 * Holds one HTTP request made during a crawl as a serializable record, with required timing, size
 * and outcome fields and optional details.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * The optional fields default to null, so input may omit them.
 */
@Serializable
public data class CrawlHttpLogEntry(
    val source: PriceQuoteSource,
    val kind: CrawlLogHttpKind,
    val phase: String,
    val url: String,
    val method: String,
    val ok: Boolean,
    val startedAt: String,
    val durationMs: Long,
    val bodyBytes: Long,
    val truncated: Boolean,
    val label: String? = null,
    val finalUrl: String? = null,
    val status: Long? = null,
    val error: String? = null,
    val contentType: String? = null,
    val requestBody: String? = null,
)
