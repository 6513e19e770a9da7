/*
 * Decodes a JSON object whose optional "result" list holds TorobOffer entries, null when absent.
 */
package ir.pelvidor.sources

import ir.pelvidor.parse.TorobOffer
import kotlinx.serialization.Serializable

@Serializable
internal data class ProductsInfo(val result: List<TorobOffer>? = null)
