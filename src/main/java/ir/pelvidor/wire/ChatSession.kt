/*
 * Serializable record of one chat session: id, title, timestamps and optional latest-message
 * preview.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class ChatSession(
    val id: String,
    val title: String,
    val createdAt: String,
    val updatedAt: String,
    /** preview of the latest message */
    val lastMessagePreview: String? = null
)
