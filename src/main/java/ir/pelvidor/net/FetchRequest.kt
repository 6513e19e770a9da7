/*
 * Describes one outbound HTTP request for HttpFetcher.fetch; only url and timeoutMs lack defaults.
 */
package ir.pelvidor.net

data class FetchRequest(
    val url: String,
    val method: String = "GET",
    val headers: Map<String, String> = emptyMap(),
    val body: FetchBody? = null,
    val timeoutMs: Long,
    val followRedirects: Boolean = true,
)
