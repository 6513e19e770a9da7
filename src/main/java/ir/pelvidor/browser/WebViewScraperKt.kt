@file:JvmName("WebViewScraperKt")

package ir.pelvidor.browser

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

private const val TAG = "ppf.browser"

private const val POLL_INTERVAL_MS = 500L

private const val POLL_EVAL_MS = 2_000L

private const val EXTRACT_RESERVE_MS = 3_000L

private const val PROBE_INTERVAL_MS = 2_000L

/**
 * Null for objects and arrays; JsonNull is a JsonPrimitive and passes through.
 */
internal fun JsonElement.jsonPrimitiveOrNull(): JsonPrimitive? = this as? JsonPrimitive
