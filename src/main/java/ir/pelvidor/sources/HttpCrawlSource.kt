package ir.pelvidor.sources

import ir.pelvidor.net.CrawlLogCollector
import ir.pelvidor.net.FetchRequest
import ir.pelvidor.net.FetchResponse
import ir.pelvidor.net.HttpFetcher
import ir.pelvidor.net.LogMeta

/**
 * A source backed by the shared [HttpFetcher].
 *
 * Every network fetch routes through [fetch], which first asks the
 * [SourceOpts.log] collector (when there is one) and uses its response if it
 * returns one. Each fetch carries a [phase] (and optional [about]) so the
 * collector can label it.
 */
abstract class HttpCrawlSource(protected val http: HttpFetcher) : CrawlSource {

    internal suspend fun fetch(
        req: FetchRequest,
        opts: SourceOpts,
        phase: String,
        about: String? = null,
    ): FetchResponse {
        val collector: CrawlLogCollector? = opts.log
        if (collector != null) {
            val meta = LogMeta(name, phase, about)
            // A non-null response from the collector replaces the network request entirely; only a
            // null falls through to the real fetch below.
            val replayed = collector.fetch(req, meta)
            if (replayed != null) return replayed
        }
        return http.fetch(req)
    }
}
