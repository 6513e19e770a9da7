package ir.pelvidor.chat

import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64

private val RANDOM = SecureRandom()

/** 256 bits of CSPRNG entropy, URL-safe (no padding) so it embeds directly in the start URL. */
fun newNonce(): String {
    val bytes = ByteArray(32)
    RANDOM.nextBytes(bytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

/** Builds the Google start URL + a one-shot nonce and validates the return deep link. Time, nonce
 *  source and storage are injected. */
class GoogleHandoff(
    private val store: HandoffStore,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val nonces: () -> String = ::newNonce,
) {
    /** Generate a nonce, persist it, return the native Google start URL for the state+target roundtrip. */
    fun startUrl(webUrl: String): String {
        val nonce = nonces()
        store.write(PendingHandoff(nonce, now()))
        return webUrl.trimEnd('/') + "/native/google?state=$nonce&target=android"
    }

    /** Validate [rawUrl] against the pending nonce. Single-use: the stored handoff is cleared
     *  immediately, so a replayed/stale/foreign link can never be accepted twice. Returns the token,
     *  or null when the link must be ignored. */
    fun consume(rawUrl: String?): String? {
        val pending = store.read()
        store.clear()
        val uri = try { URI(rawUrl ?: return null) } catch (_: Throwable) { return null }
        if (!uri.scheme.equals(SCHEME, ignoreCase = true)) return null
        if (!uri.host.equals(HOST, ignoreCase = true)) return null
        val params = queryParams(uri.rawQuery)
        val token = params["token"]?.takeIf { it.isNotBlank() } ?: return null
        val state = params["state"]?.takeIf { it.isNotBlank() } ?: return null
        val p = pending ?: return null
        if (now() - p.createdAt > TTL_MS) return null
        if (!constantTimeEquals(state, p.nonce)) return null
        return token
    }

    private fun queryParams(rawQuery: String?): Map<String, String> =
        (rawQuery ?: "").split('&')
            .filter { it.isNotEmpty() }
            .associate { pair ->
                val key = pair.substringBefore('=')
                val value = pair.substringAfter('=', "")
                decode(key) to decode(value)
            }

    private fun decode(value: String): String =
        try { URLDecoder.decode(value, "UTF-8") } catch (_: Throwable) { value }

    /** Constant-time compare so the nonce is not exposed to timing attacks. */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        val ba = a.toByteArray(Charsets.UTF_8)
        val bb = b.toByteArray(Charsets.UTF_8)
        if (ba.size != bb.size) return false
        var diff = 0
        for (i in ba.indices) diff = diff or (ba[i].toInt() xor bb[i].toInt())
        return diff == 0
    }

    private companion object {
        const val SCHEME = "pelvidor"
        const val HOST = "auth"

        /** A handoff response delivered longer than this after the click is discarded. */
        const val TTL_MS: Long = 10 * 60 * 1000L
    }
}
