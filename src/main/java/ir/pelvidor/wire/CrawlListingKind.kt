/*
 * Lists the kinds of listing a crawl target holds, each serialized by its hyphenated lowercase
 * name.
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a crawl target lists. */
@Serializable
enum class CrawlListingKind {
    /**
     * Other names fail to decode.
     */
    @SerialName("secondhand") SECONDHAND,
    @SerialName("residential-sell") RESIDENTIAL_SELL,
    @SerialName("residential-rent") RESIDENTIAL_RENT,
    @SerialName("commercial-sell") COMMERCIAL_SELL,
    @SerialName("commercial-rent") COMMERCIAL_RENT,
}
