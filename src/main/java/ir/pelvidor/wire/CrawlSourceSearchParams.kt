package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/** Search params for a single source. */
@Serializable
data class CrawlSourceSearchParams(
    /** Name of the source. */
    val source: String,
    val params: List<CrawlSearchParam>,
)
