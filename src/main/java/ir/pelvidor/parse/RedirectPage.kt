package ir.pelvidor.parse

/**
 * Order matters: the first two are the JS patterns, which take(2) keeps when anchors is off.
 */
private val REDIRECT_TARGET_PATTERNS = listOf(
    Regex("""location\.replace\(\s*['"]([^'"]+)['"]\s*\)""", RegexOption.IGNORE_CASE),
    Regex("""location\.href\s*=\s*['"]([^'"]+)['"]""", RegexOption.IGNORE_CASE),
    Regex("""<a\b[^>]*\bhref\s*=\s*['"]([^'"]+)['"]""", RegexOption.IGNORE_CASE),
)

private val JS_ESCAPE = Regex("""\\u([0-9a-fA-F]{4})""")

private val NOT_URL_CHARS = Regex("""[\s"'<>\\`]""")

/**
 * The first target a redirect page structurally declares. A JS `location.replace/href` wins
 * over an `<a href>`; with [anchors] false only the JS patterns are tried.
 *
 * [leftAggregator] is the caller's predicate for "this host is not the aggregator itself".
 */
fun redirectTargetFromHtml(html: String?, anchors: Boolean = true, leftAggregator: (String) -> Boolean): String? {
    if (html.isNullOrEmpty()) return null
    // take the first match that is a real url (decoded, scheme-bearing, a single token) and
    // left the aggregator
    for (re in if (anchors) REDIRECT_TARGET_PATTERNS else REDIRECT_TARGET_PATTERNS.take(2)) {
        for (m in re.findAll(html)) {
            val u = decodeJsEscapes(m.groupValues[1].decodeEntities())
            // A failing candidate falls through to the next match instead of ending the search.
            if (u.contains(Regex("""^https?://""", RegexOption.IGNORE_CASE)) && isUrlShaped(u) && leftAggregator(u)) return u
        }
    }
    return null
}

private fun decodeJsEscapes(s: String): String = if (!s.contains("\\u")) s else JS_ESCAPE.replace(s) { Char(it.groupValues[1].toInt(16)).toString() }

/** "a real url is a single whitespace-free token" — spaces, quotes, angle brackets, backticks and
 *  backslashes are never legal unencoded inside one. */
private fun isUrlShaped(url: String): Boolean = !NOT_URL_CHARS.containsMatchIn(url)

/**
 * Because &amp; is replaced first, a double-encoded &amp;quot; decodes all the way to a quote.
 */
private fun String.decodeEntities(): String = replace("&amp;", "&").replace("&#38;", "&").replace("&quot;", "\"").replace("&#39;", "'")
