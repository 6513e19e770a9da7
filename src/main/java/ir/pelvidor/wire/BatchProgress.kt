/*
 * Serializable batch progress counts with a status string; the current position and query default
 * to null when absent.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class BatchProgress(
    val total: Long,
    val completed: Long,
    val failed: Long,
    val status: String,
    val current: Long? = null,
    val currentQuery: String? = null,
)
