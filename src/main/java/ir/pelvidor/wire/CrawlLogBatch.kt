package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/** Sequenced batch of HTTP log lines for a crawl. */
@Serializable
data class CrawlLogBatch(
    val crawlId: String,
    val seq: Long,
    val entries: List<CrawlHttpLogEntry>,
)
