/*
 * Keeps cookies from Set-Cookie lines by name and replays them as one Cookie header, in the order
 * names first arrived.
 */
package ir.pelvidor.chat

class MemorySessionCookies : SessionCookies {
    private val jar = linkedMapOf<String, String>()

    override fun header(): String? =
        jar.takeIf { it.isNotEmpty() }?.entries?.joinToString("; ") { "${it.key}=${it.value}" }

    override fun accept(setCookie: List<String>) {
        for (raw in setCookie) {
            val pair = raw.substringBefore(';')
            val name = pair.substringBefore('=').trim()
            val value = pair.substringAfter('=', "").trim()
            if (name.isEmpty()) continue
            // An empty value or a Max-Age of zero or less deletes the cookie, e.g. "sid=;
            // Max-Age=0" removes sid.
            if (value.isEmpty() || isExpired(raw)) jar.remove(name) else jar[name] = value
        }
    }

    override fun clear() = jar.clear()

    private fun isExpired(header: String): Boolean =
        Regex("(?i)\\bMax-Age\\s*=\\s*(-?\\d+)").find(header)
            ?.groupValues?.get(1)?.toLongOrNull()?.let { it <= 0 } ?: false
}
