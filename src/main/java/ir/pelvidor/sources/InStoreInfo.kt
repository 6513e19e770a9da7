/*
 * Serializable wrapper for in-store offers; a missing result decodes as null.
 */
package ir.pelvidor.sources

import ir.pelvidor.parse.TorobInStoreOffer
import kotlinx.serialization.Serializable

@Serializable
data class InStoreInfo(val result: List<TorobInStoreOffer>? = null)
