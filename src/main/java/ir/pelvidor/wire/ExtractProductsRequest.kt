/*
 * Serializable request body with optional table rows or text, both null when omitted.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class ExtractProductsRequest(
    val rows: List<List<String>>? = null,
    val text: String? = null,
)
