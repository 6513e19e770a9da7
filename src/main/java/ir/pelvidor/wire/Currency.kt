/*
 * Serializable enum offering four currency codes: IRR, IRT, USD and EUR.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
enum class Currency { IRR, IRT, USD, EUR }
