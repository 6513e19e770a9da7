package ir.pelvidor.parse

import kotlinx.serialization.Serializable

/** One search result read off a page. */
@Serializable
data class SerpResult(
    /** The result's destination URL. */
    val url: String = "",
    /** The visible title. */
    val title: String = "",
    /** The domain the result displays. */
    val display: String = "",
)
