/*
 * Serializable bundle of a plan name, its short and week CreditWindow usage, and an optional plan
 * expiry.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class CreditWindows(
    val plan: String,
    val short: CreditWindow,
    val week: CreditWindow,
    val planExpiresAt: String? = null,
)
