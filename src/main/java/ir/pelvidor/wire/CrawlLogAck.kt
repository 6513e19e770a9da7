package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/** Acknowledgment for a [CrawlLogBatch]. */
@Serializable
data class CrawlLogAck(
    val accepted: Boolean,
    val reason: String? = null,
)
