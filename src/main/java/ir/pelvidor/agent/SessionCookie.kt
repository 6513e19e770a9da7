package ir.pelvidor.agent

private val SESSION_COOKIE_MATCH: Regex = Regex("better-auth\\.session_token$")

/**
 * Reduce a cookie header to the `name=value` pair of the better-auth session
 * token. The name is tail-matched, so prefixed variants also match.
 * Returns null when there's no session pair (anonymous / empty).
 */
public fun sessionCookieFrom(header: String?): String? {
    if (header.isNullOrBlank()) return null
    for (raw in header.split(';')) {
        val pair = raw.trim()
        val eq = pair.indexOf('=')
        if (eq <= 0) continue
        val name = pair.substring(0, eq).trim()
        val value = pair.substring(eq + 1).trim()
        if (value.isNotEmpty() && SESSION_COOKIE_MATCH.containsMatchIn(name)) return "$name=$value"
    }
    return null
}
