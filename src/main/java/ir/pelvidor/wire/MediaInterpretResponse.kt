package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/** What a voice or photo message was read as: the candidate texts, best first (empty when unreadable). */
@Serializable
data class MediaInterpretResponse(val candidates: List<String> = emptyList())
