package ir.pelvidor.wire

import kotlinx.serialization.json.Json

/** The `/crawl-fleet` WebSocket namespace. */
public const val CRAWL_FLEET_NAMESPACE: String = "/crawl-fleet"

/**
 * Shared Json config for the crawl wire messages.
 *
 * `explicitNulls = false` omits null-valued fields instead of writing
 * `"field": null`. `ignoreUnknownKeys = true` lets a decoder skip fields it
 * does not know. `encodeDefaults = true` writes every field's value even when
 * it equals the field's default.
 */
public val wireJson: Json = Json {
    explicitNulls = false
    ignoreUnknownKeys = true
    // A null default such as CrawlStepReport.error is still omitted, because explicitNulls = false
    // drops nulls.
    encodeDefaults = true
}
