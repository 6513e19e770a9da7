/*
 * Serializable wrapper for a product list; an absent products field decodes as null.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
internal data class DigikalaData(
    val products: List<DigikalaProduct>? = null,
)
