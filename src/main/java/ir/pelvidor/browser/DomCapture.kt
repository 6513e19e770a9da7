/*
 * Reads a WebView page's HTML back into Kotlin, capped at 4194304 characters and limited to four
 * seconds. When the web message listener feature is present, attach registers a bridge, and
 * capture runs a script that posts the markup in 64 KiB pieces followed by END; onChunk appends
 * each piece to a shared buffer and completes the pending deferred on END. Otherwise capture
 * evaluates a single script and decodes its JSON string result. Only one capture should run at a
 * time, since buffer and pending are shared.
 */
package ir.pelvidor.browser

import android.util.Log
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

private const val TAG = "ppf.browser"

private const val BRIDGE = "ppfCapture"

private const val CAPTURE_TIMEOUT_MS = 4_000L

private const val CHUNK_CHARS = 64 * 1024

/**
 * onChunk compares whole messages, so only a message exactly equal to this ends a capture.
 */
private const val END = "\u0000end"

class DomCapture private constructor(private val bridged: Boolean) {

    private var enabled: Boolean = true
    private var pending: CompletableDeferred<String>? = null
    private var buffer = StringBuilder()

    suspend fun capture(web: WebView): String? {
        if (!enabled) return null
        return if (bridged) captureChunked(web) else captureDirect(web)
    }

    private suspend fun captureChunked(web: WebView): String? {
        val done = CompletableDeferred<String>()
        // Buffer and pending are reset before the script runs, because chunks can arrive as soon
        // as it is evaluated.
        buffer = StringBuilder()
        pending = done
        web.evaluateJavascript(CHUNK_SCRIPT, null)
        val result = withTimeoutOrNull(CAPTURE_TIMEOUT_MS) { done.await() }
        pending = null
        // On timeout, whatever chunks already arrived are returned as truncated HTML, or null if
        // none came.
        if (result == null) {
            Log.w(TAG, "DOM capture timed out after ${buffer.length} chars")
            return buffer.toString().takeIf { it.isNotEmpty() }
        }
        return result
    }

    private suspend fun captureDirect(web: WebView): String? {
        val done = CompletableDeferred<String>()
        // The callback gets the value as JSON text, a quoted and escaped string, which is parsed
        // to its content below; a parse failure or non-primitive gives null.
        web.evaluateJavascript(DIRECT_SCRIPT) { done.complete(it) }
        val raw = withTimeoutOrNull(CAPTURE_TIMEOUT_MS) { done.await() } ?: return null
        val decoded = runCatching {
            (Json.parseToJsonElement(raw) as? JsonPrimitive)?.content
        }.getOrNull()
        return decoded?.takeIf { it.isNotEmpty() }
    }

    private fun onChunk(chunk: String) {
        if (chunk == END) {
            pending?.complete(buffer.toString())
        } else {
            buffer.append(chunk)
        }
    }

    companion object {
        fun attach(web: WebView, enabled: Boolean): DomCapture {
            // A disabled instance returns null from capture without touching the WebView.
            if (!enabled) return DomCapture(bridged = false).apply { this.enabled = false }

            val bridged = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
            val capture = DomCapture(bridged)
            if (!bridged) {
                Log.i(TAG, "WEB_MESSAGE_LISTENER unavailable; large DOM captures will be truncated")
                return capture
            }
            try {
                // Registered under the BRIDGE name, which the chunk script calls as ppfCapture.
                WebViewCompat.addWebMessageListener(web, BRIDGE, setOf("*")) { _, message, _, _, _ ->
                    message.data?.let(capture::onChunk)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "capture channel failed: ${t.message}")
                // If registration fails, this falls back to the direct script, with capture still
                // enabled.
                return DomCapture(bridged = false)
            }
            return capture
        }

        // Posts the DOM to the bridge in chunks, followed by END.
        private val CHUNK_SCRIPT = """
            (function () {
              var h = document.documentElement ? document.documentElement.outerHTML : '';
              if (h.length > 4194304) h = h.slice(0, 4194304);
              var n = $CHUNK_CHARS;
              for (var i = 0; i < h.length; i += n) ppfCapture.postMessage(h.substr(i, n));
              ppfCapture.postMessage('${END}');
              return h.length;
            })()
        """.trimIndent()

        private val DIRECT_SCRIPT =
            "(document.documentElement ? document.documentElement.outerHTML.slice(0, 4194304) : '')"
    }
}
