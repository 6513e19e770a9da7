/*
 * Serializable record of a listing: title, url and site are required, while location, postedAt and
 * image default to null.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class ServiceProvider(
    val title: String,
    val url: String,
    val site: String,
    val location: String? = null,
    val postedAt: String? = null,
    val image: String? = null,
)
