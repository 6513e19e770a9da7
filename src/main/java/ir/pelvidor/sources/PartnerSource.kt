package ir.pelvidor.sources

import ir.pelvidor.net.CrawlHeaders
import ir.pelvidor.net.FetchRequest
import ir.pelvidor.net.HttpFetcher
import ir.pelvidor.net.gzipOrNull
import ir.pelvidor.wire.PartnerPageResult
import ir.pelvidor.wire.PartnerSearchTarget

/**
 * Fetches one partner page: one GET, returning status + URL + size and the
 * gzipped (possibly truncated) body. Any failure, including a refused URL,
 * is reported as an outcome with `ok = false` rather than thrown.
 */
class PartnerSource(private val http: HttpFetcher) {

    data class Outcome(
        /** The wire result (status/url/size). */
        val result: PartnerPageResult,
        /** Gzipped response body, or null. */
        val bodyGzip: ByteArray?,
    )

    suspend fun fetch(target: PartnerSearchTarget): Outcome {
        val started = System.nanoTime()
        /**
         * A refused URL never reaches the network but still reports its elapsed time.
         */
        refuse(target.url)?.let { return failure(target, it, started) }
        return try {
            val resp = http.fetch(
                FetchRequest(
                    url = target.url,
                    headers = CrawlHeaders.of("Accept" to "application/json, text/plain, */*"),
                    timeoutMs = ceilingMs(target.timeoutMs),
                )
            )
            val body = resp.bytes
            // The body is cut to target.maxBytes clamped to MAX_BODY_BYTES;
            // bytes still reports the full downloaded size.
            val cap = target.maxBytes.coerceIn(1L, MAX_BODY_BYTES).toInt()
            // The cap is never below 1. For example, maxBytes of 5 MiB clamps to 2,097,152, so a
            // 3,000,000-byte body keeps its first 2,097,152 bytes.
            val truncated = body.size > cap
            // truncated is null rather than false when the body was kept whole.
            Outcome(
                result = PartnerPageResult(
                    id = target.id,
                    ok = true,
                    status = resp.status.toLong(),
                    finalUrl = resp.url,
                    bytes = body.size.toLong(),
                    truncated = if (truncated) true else null,
                    elapsedMs = elapsedMsSince(started),
                ),
                bodyGzip = gzipOrNull(if (truncated) body.copyOf(cap) else body),
            )
        } catch (e: Throwable) {
            // The message falls back to the exception's class name and is cut to 200 characters.
            failure(target, (e.message ?: e::class.java.simpleName).take(200), started)
        }
    }

    /**
     * Refuses anything that is not an http(s) URL, and URLs carrying
     * credentials in their authority part.
     */
    private fun refuse(url: String): String? {
        // Lowercasing makes the scheme check case-insensitive, while the authority is still taken
        // from the original text.
        val lower = url.lowercase()
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return "refused: only http(s) may be fetched"
        }
        val authority = url.substringAfter("://").substringBefore('/')
        if (authority.contains('@')) return "refused: credentials in the URL"
        return null
    }

    private fun failure(target: PartnerSearchTarget, why: String, started: Long) = Outcome(
        result = PartnerPageResult(
            id = target.id,
            ok = false,
            elapsedMs = elapsedMsSince(started),
            error = why,
        ),
        bodyGzip = null,
    )

    /**
     * Integer division truncates, so runs under one millisecond report 0.
     */
    private fun elapsedMsSince(startedNanos: Long): Long =
        (System.nanoTime() - startedNanos) / 1_000_000

    /**
     * For example, 0 becomes 1000 and 60000 becomes 20000.
     */
    private fun ceilingMs(requested: Long): Long =
        requested.coerceIn(1_000L, MAX_TIMEOUT_MS)

    private companion object {
        // Hard caps on the kept body size and the request timeout.
        const val MAX_BODY_BYTES = 2_097_152L
        const val MAX_TIMEOUT_MS = 20_000L
    }
}
