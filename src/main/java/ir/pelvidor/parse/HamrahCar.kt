/*
 * Holds one car listing's fields, decoded through kotlinx.serialization into an immutable value
 * compared by content.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input missing any key still decodes instead of failing.
 */
@Serializable
data class HamrahCar(
    val carNamePersian: String? = null,
    val price: Long? = null,
    val offerPrice: Long? = null,
    val carYear: Int? = null,
    val km: Long? = null,
    val brandEnglishName: String? = null,
    val modelEnglishName: String? = null,
    val cityNamePersian: String? = null,
    val exhibitionDetailUrl: String? = null,
    val imageUrl: String? = null,
    val isSold: Boolean? = null
)
