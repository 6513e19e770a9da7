package ir.pelvidor.parse

import kotlinx.serialization.Serializable

/**
 * The search results read off a page. All fields are defaulted so a sparse
 * reply still parses.
 */
@Serializable
data class SerpExtract(
    val url: String = "",
    val results: List<SerpResult> = emptyList(),
    /** Whether the page was a challenge instead of results; null when not reported. */
    val challenged: Boolean? = null,
)
