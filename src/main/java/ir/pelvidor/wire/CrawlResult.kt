/*
 * Holds one crawl's outcome as a serializable record: only the id and quote list are required, and
 * every other field is nullable, defaulting to null.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept input that omits those fields; the default Json configuration
 * also leaves them out when encoding while they still equal null.
 */
@Serializable
public data class CrawlResult(
    val id: String,
    val quotes: List<PriceQuote>,
    val providers: List<ServiceProvider>? = null,
    val partial: Boolean? = null,
    val sources: List<CrawlSourceReport>? = null,
    val elapsedMs: Long? = null,
    val partnerPages: List<PartnerPageResult>? = null,
    val torobCityCovered: String? = null,
    val divarEcho: String? = null,
    val filteredSources: List<String>? = null,
    val error: String? = null,
)
