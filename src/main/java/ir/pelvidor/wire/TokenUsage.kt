/*
 * Serializable record of input, output and total token counts.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * All three counts are required because none has a default.
 */
@Serializable
public data class TokenUsage(
    val inputTokens: Long,
    val outputTokens: Long,
    val totalTokens: Long,
)
