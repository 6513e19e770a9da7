package ir.pelvidor.sources

import ir.pelvidor.parse.TorobSearchResult
import kotlinx.serialization.Serializable

/** Search response: `{ "results": [ <search item>, … ] }`. */
@Serializable
internal data class SearchEnvelope(val results: List<TorobSearchResult>? = null)
