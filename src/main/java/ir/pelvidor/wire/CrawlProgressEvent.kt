package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * A progressive status update for one source during collection.
 */
@Serializable
public data class CrawlProgressEvent(
    val id: String,
    val source: PriceQuoteSource,
    val status: CrawlSourceStatus,
    val count: Long? = null,
    val label: String? = null,
)
