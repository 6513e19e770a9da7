package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/** `crawl:cancel` — abandon the crawl with the given id. */
@Serializable
data class CrawlCancel(val id: String)
