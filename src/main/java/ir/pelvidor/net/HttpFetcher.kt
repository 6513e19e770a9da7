package ir.pelvidor.net

/**
 * Low-level HTTP seam.
 */
interface HttpFetcher {
    /**
     * Wrappers like CrawlLogCollector implement this, so callers can swap in capture
     * transparently.
     */
    suspend fun fetch(request: FetchRequest): FetchResponse
}
