/*
 * Serializable wrapper for one uri string, which stays null when the key is missing.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
data class DigikalaUrl(
    val uri: String? = null,
)
