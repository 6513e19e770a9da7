/*
 * Wire payload listing offered passes; both discount fields default to null when omitted.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class PassOfferResponse(
    val available: Boolean,
    val passes: List<PassOffer>,
    val discountCode: String? = null,
    val discountRefused: String? = null,
)
