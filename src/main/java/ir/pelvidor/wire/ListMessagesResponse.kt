/*
 * Serializable wrapper whose only field is a list of ChatMessage values.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class ListMessagesResponse(val messages: List<ChatMessage>)
