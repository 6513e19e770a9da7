/*
 * A kotlinx-serializable record with a required source and status, plus count and label that
 * decode as null when absent.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
public data class CrawlSourceProgress(
    val source: PriceQuoteSource,
    val status: CrawlSourceStatus,
    val count: Long? = null,
    val label: String? = null,
)
