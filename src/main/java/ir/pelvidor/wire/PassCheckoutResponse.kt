package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/** Checkout URL for buying a pass. */
@Serializable
data class PassCheckoutResponse(
    val checkoutUrl: String,
)
