package ir.pelvidor.parse

import ir.pelvidor.wire.CrawlSearchParam
import ir.pelvidor.wire.CrawlSourceSearchParams

/**
 * Static per-source search-cue gate. A cue is ACCEPTED iff it is structurally well-formed and its
 * key is not owned by the adapter's core navigation.
 */
const val SEARCH_PARAMS_MAX_PER_SOURCE = 24

/** Key length bound. */
const val SEARCH_PARAM_KEY_MAX_CHARS = 64

/** Value length bound. */
const val SEARCH_PARAM_VALUE_MAX_CHARS = 256

/** Allowed key characters. */
private val KEY = Regex("^[A-Za-z0-9_.\\-\\[\\]]+$")

/** Control characters a value may not contain. */
private val CONTROL = Regex("[\\u0000-\\u001f\\u007f]")

/**
 * Keys the crawler owns per source — a cue may carry none of these.
 */
val SEARCH_PARAMS_RESERVED: Map<String, List<String>> = mapOf(
    "torob" to listOf("query", "q", "page", "size"),
    "digikala" to listOf("q", "page"),
    "bama" to listOf("category", "brand", "pageIndex"),
    "emalls" to listOf("search", "findstr", "pagenum", "entekhab", "type", "catid"),
)

/**
 * Returns the cue list when [all] holds a usable, well-formed entry for [source]: a non-empty
 * `params` list within [SEARCH_PARAMS_MAX_PER_SOURCE]; every cue has a non-empty key of
 * allow-listed chars, length ≤ [SEARCH_PARAM_KEY_MAX_CHARS], no [SEARCH_PARAMS_RESERVED] collision,
 * no duplicates; every value has no control chars and length ≤ [SEARCH_PARAM_VALUE_MAX_CHARS].
 * Returns null on any violation (or when no entry matches [source]).
 */
fun searchParamsFor(all: List<CrawlSourceSearchParams>?, source: String): List<CrawlSearchParam>? {
    if (all == null) return null
    // Only the first entry for source counts; later ones are ignored.
    val entry = all.firstOrNull { it.source == source } ?: return null
    val cues = entry.params
    if (cues.isEmpty() || cues.size > SEARCH_PARAMS_MAX_PER_SOURCE) return null
    // A source with no reserved list accepts any well-formed key.
    val reserved = SEARCH_PARAMS_RESERVED[source].orEmpty()
    val seen = HashSet<String>()
    // One bad cue rejects the whole list rather than being skipped.
    for (c in cues) {
        // Only keys must be non-empty; an empty value passes.
        if (c.key.isEmpty() || c.key.length > SEARCH_PARAM_KEY_MAX_CHARS) return null
        if (!KEY.matches(c.key)) return null
        // Length counts UTF-16 chars, not encoded bytes.
        if (c.value.length > SEARCH_PARAM_VALUE_MAX_CHARS || CONTROL.containsMatchIn(c.value)) return null
        if (c.key in reserved) return null
        // Keys compare case-sensitively, so "Q" neither hits reserved "q" nor duplicates it.
        if (!seen.add(c.key)) return null
    }
    return cues.map { CrawlSearchParam(it.key, it.value) }
}
