/*
 * Serializable image holding candidate URLs; product mapping reads only the first one.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
internal data class DigikalaImage(
    val url: List<String>? = null,
)
