/*
 * Serializable report of a query, its type defaulting to "zero-result", with optional sources.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class AgentZeroResultReport(
    val query: String,
    val type: String = "zero-result",
    val sources: List<CrawlSourceReport>? = null,
)
