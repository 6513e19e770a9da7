/*
 * Serializable outer search reply; when the data key is missing, data stays null.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
internal data class DigikalaSearchResponse(
    val data: DigikalaData? = null,
)
