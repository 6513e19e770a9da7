/*
 * Holds listing detail text for kotlinx.serialization; each field defaults to null, so absent keys
 * still decode.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
data class BamaDetail(
    val title: String? = null,
    val subtitle: String? = null,
    val year: String? = null,
    val mileage: String? = null,
    val location: String? = null,
    val url: String? = null,
    val image: String? = null,
    val imageUrl: String? = null
)
