/*
 * Maps a product JSON object to nullable fields, with nested URL, image and default-variant
 * objects.
 */
package ir.pelvidor.parse

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because every field has a null default, decoding still succeeds when any of these keys is
 * absent.
 */
@Serializable
internal data class DigikalaProduct(
    val id: Long? = null,
    @SerialName("title_fa") val titleFa: String? = null,
    @SerialName("title_en") val titleEn: String? = null,
    val status: String? = null,
    val url: DigikalaUrl? = null,
    val images: DigikalaImages? = null,
    @SerialName("default_variant") val defaultVariant: DigikalaVariant? = null,
)
