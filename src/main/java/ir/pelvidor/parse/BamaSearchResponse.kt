/*
 * Holds a decoded search response that wraps an optional data payload.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

/**
 * Input lacking data decodes to null through the default value.
 */
@Serializable
data class BamaSearchResponse(val data: BamaData? = null)
