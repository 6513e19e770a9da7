/*
 * Serializable wrapper around an optional payload, which is null when absent.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
data class DivarAction(val payload: DivarActionPayload? = null)
