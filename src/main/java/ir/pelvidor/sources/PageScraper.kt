package ir.pelvidor.sources

import kotlinx.serialization.json.JsonElement

/** Fetches + scrapes a page by URL. */
interface PageScraper {
    /**
     * The result is JSON, not a typed model.
     */
    suspend fun scrape(url: String, opts: ScrapeOptions): JsonElement
}
