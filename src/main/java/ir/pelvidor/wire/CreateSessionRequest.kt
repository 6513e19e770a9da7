package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/** Request to create a chat session; [title] is optional. */
@Serializable
public data class CreateSessionRequest(val title: String? = null)
