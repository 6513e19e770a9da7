/*
 * Serializable variant record whose status, seller and price each default to null when absent.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
internal data class DigikalaVariant(
    val status: String? = null,
    val seller: DigikalaSeller? = null,
    val price: DigikalaPrice? = null,
)
