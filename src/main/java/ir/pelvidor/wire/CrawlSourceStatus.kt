package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where a per-source slice is in the crawl. */
@Serializable
enum class CrawlSourceStatus {
    /**
     * Wire values are these lowercase SerialName strings, not the constant names.
     */
    @SerialName("searching")
    SEARCHING,

    @SerialName("done")
    DONE,

    @SerialName("error")
    ERROR,
}
