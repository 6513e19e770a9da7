/*
 * Two kinds of crawl HTTP log entry, serialized as "fetch" and "page".
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CrawlLogHttpKind {
    @SerialName("fetch")
    FETCH,

    @SerialName("page")
    PAGE,
}
