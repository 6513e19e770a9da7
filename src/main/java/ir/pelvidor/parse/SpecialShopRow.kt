/*
 * Holds one decoded shop row. Every field is nullable and defaults to null, so keys missing from
 * the input decode as null.
 */
package ir.pelvidor.parse

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized key imageurl maps to the imageUrl property.
 */
@Serializable
data class SpecialShopRow(
    val title: String? = null,
    val shopName: String? = null,
    val price: String? = null,
    val esrever: String? = null,
    @SerialName("imageurl") val imageUrl: String? = null,
)
