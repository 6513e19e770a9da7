/*
 * Serializable wrapper holding one required url string for a watch preview request.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class WatchPreviewRequest(val url: String)
