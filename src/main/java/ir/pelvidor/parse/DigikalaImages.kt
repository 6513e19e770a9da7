/*
 * Serializable image group whose main image supplies each quote's picture, when present.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
internal data class DigikalaImages(
    val main: DigikalaImage? = null,
)
