/*
 * Holds one hop of a Google `/goto` meta-refresh chain.
 */
package ir.pelvidor.parse

/**
 * delayMs is the refresh wait in seconds times 1000, so a wait of 3 becomes 3000.
 */
public data class GotoHop(
    val url: String,
    val delayMs: Long,
)
