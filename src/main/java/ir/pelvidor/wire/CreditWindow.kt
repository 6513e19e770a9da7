/*
 * Serializable usage record holding the amount used, with optional limit and reset time that
 * default to null when absent.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class CreditWindow(
    val used: Long,
    val limit: Long? = null,
    val resetsAt: String? = null,
)
