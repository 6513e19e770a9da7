package ir.pelvidor.sources

import ir.pelvidor.wire.CrawlSearchParam
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json

/**
 * Shared crawl helpers: provider JSON decode settings, [isoAt] timestamps and query-string encoding.
 */

/** Per-source fetch timeout (ms). */
const val SOURCE_TIMEOUT_MS = 60_000L

/**
 * Provider-internal decode settings — one shared parser for source payloads.
 * Lenient so malformed fields never break a parse; unknown keys ignored so only the fields we map
 * are read.
 */
internal val providerJson: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/** Millisecond-precision ISO-8601 UTC formatter. */
private val ISO_MILLIS: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** ISO-8601 UTC with millisecond precision — the injectable-clock-testable seam. */
fun isoAt(epochMs: Long): String = ISO_MILLIS.format(Instant.ofEpochMilli(epochMs))

/** Joins key/value pairs into a form-encoded (UTF-8) query string. */
fun queryString(vararg params: Pair<String, String>): String =
    params.joinToString("&") { (key, value) -> "${enc(key)}=${enc(value)}" }

/**
 * Merge baseline (source-resolved) params with [CrawlSearchParam] overrides — same key ⇒
 * [filters] last value wins (insertion order preserved).
 */
fun queryStringWith(
    params: List<Pair<String, String>>,
    filters: List<CrawlSearchParam>?,
): String {
    // Insertion order is kept, so an override replaces the value in the baseline key's slot:
    // (brand=x, pageIndex=0) with pageIndex=2 gives brand=x&pageIndex=2.
    val merged = linkedMapOf<String, String>()
    params.forEach { (k, v) -> merged[k] = v }
    // Duplicate keys within filters resolve to the last one.
    filters?.forEach { f -> merged[f.key] = f.value }
    return queryString(*merged.entries.map { it.toPair() }.toTypedArray())
}

/** Single component encoder for callers that need one segment (space→`%20`). */
fun encodeComponent(value: String): String = enc(value).replace("+", "%20")

/**
 * URLEncoder form-encodes, turning a space into "+" and a literal "+" into %2B, so
 * encodeComponent's replace only touches spaces.
 */
private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

/**
 * One price-quote source. `search` resolves to normalized listings, or `[]` if the source yielded
 * nothing.
 */
interface CrawlSource {
    val name: PriceQuoteSource
    /**
     * An empty list means no matches; a failed fetch may throw instead.
     */
    suspend fun search(query: String, opts: SourceOpts): List<PriceQuote>
}
