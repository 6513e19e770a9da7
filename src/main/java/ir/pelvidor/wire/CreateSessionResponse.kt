package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/** Reply to a session creation request, carrying the created session. */
@Serializable
public data class CreateSessionResponse(val session: ChatSession)
