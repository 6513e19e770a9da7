/*
 * Serializable widget payload holding title and description texts, an image URL, a token and an
 * action, all optional.
 */
package ir.pelvidor.parse

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case JSON keys; every field defaults to null, so absent keys still
 * decode.
 */
@Serializable
data class DivarWidgetData(
    val title: String? = null,
    @SerialName("middle_description_text") val middleDescriptionText: String? = null,
    @SerialName("top_description_text") val topDescriptionText: String? = null,
    @SerialName("bottom_description_text") val bottomDescriptionText: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    val token: String? = null,
    val action: DivarAction? = null
)
