/*
 * Serializable response wrapping one required ChatSession, which must itself be serializable.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class GetSessionResponse(
    val session: ChatSession,
)
