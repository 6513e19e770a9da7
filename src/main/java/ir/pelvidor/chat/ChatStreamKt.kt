@file:JvmName("ChatStreamKt")

package ir.pelvidor.chat

/** Exponential backoff for SSE reconnects, by consecutive failures, capped at [RETRY_MAX_MS]. */
fun backoffMs(failures: Int): Long =
    if (failures <= 0) RETRY_BASE_MS else (RETRY_BASE_MS shl (failures - 1).coerceAtMost(6))
        .coerceAtMost(RETRY_MAX_MS)

/** Reconnect backoff slope: 1 s doubling up to a 15 s ceiling. */
const val RETRY_BASE_MS = 1_000L

/** Longest reconnect wait between SSE connections. */
const val RETRY_MAX_MS = 15_000L
