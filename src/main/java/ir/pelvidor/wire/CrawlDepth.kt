package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How deep a crawl goes.
 *
 * - [FULL] "عمقی"
 * - [SHALLOW] "سطحی"
 */
@Serializable
enum class CrawlDepth { @SerialName("full") FULL, @SerialName("shallow") SHALLOW }
