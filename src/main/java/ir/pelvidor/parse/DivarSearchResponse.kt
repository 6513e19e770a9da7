package ir.pelvidor.parse

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Top-level Divar search response: the `list_widgets` items decoded into the
 *  typed [DivarWidget] carriers. */
@Serializable
data class DivarSearchResponse(
    @SerialName("list_widgets") val listWidgets: List<DivarWidget>? = null,
)
