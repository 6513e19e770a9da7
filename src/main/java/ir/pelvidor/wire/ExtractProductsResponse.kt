/*
 * Serializable response body listing extracted products; decoding requires the products field.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class ExtractProductsResponse(
    val products: List<String>,
)
