package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Author role of a chat message, serialized as `user` or `assistant`.
 */
@Serializable
enum class ChatRole {
    /**
     * Wire name is fixed, so renaming the constant leaves JSON unchanged.
     */
    @SerialName("user")
    USER,

    @SerialName("assistant")
    ASSISTANT,
}
