/*
 * Serializable pass checkout request; locale and discount code may be omitted and then default to
 * null.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
public data class PassCheckoutRequest(
    val productId: String,
    val locale: ChatLocale? = null,
    val discountCode: String? = null,
)
