/*
 * One decoded row; every field, price included, is nullable text defaulting to null.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
data class EmallsListRow(
    val title: String? = null,
    val price: String? = null,
    val buyTitle: String? = null,
    val buyLink: String? = null,
    val image: String? = null,
)
