/*
 * Serializable wrapper whose only field is a list of ChatSession values.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class ListSessionsResponse(val sessions: List<ChatSession>)
