/*
 * Serializable record pairing a task with low and high Long values, plus an optional unit that
 * defaults to null.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class ServiceRate(
    val task: String,
    val low: Long,
    val high: Long,
    val unit: String? = null,
)
