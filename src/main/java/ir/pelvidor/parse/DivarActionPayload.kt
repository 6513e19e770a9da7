/*
 * Serializable payload with an optional token string that defaults to null when missing.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
data class DivarActionPayload(val token: String? = null)
