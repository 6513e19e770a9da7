/*
 * Describes one property listing as a serializable data class whose fields are all nullable and
 * default to null.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when any field is absent from the input.
 */
@Serializable
data class ListingFacts(
    val neighbourhood: String? = null,
    val areaM2: Long? = null,
    val rooms: Long? = null,
    val builtYear: Long? = null,
    val floor: String? = null,
    val pricePerM2: Long? = null,
    val features: List<String>? = null,
    val postedAt: String? = null,
    val frontageM: Long? = null,
    val streetWidthM: Long? = null,
    val agency: Boolean? = null,
    val photosNotOfProperty: Boolean? = null,
    val verifiedInPerson: Boolean? = null,
)
