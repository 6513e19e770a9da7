/*
 * Serializable seller record whose title stays null when the key is absent.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
data class DigikalaSeller(
    val title: String? = null,
)
