package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Lifecycle of a chat message: an assistant reply is `pending` until it completes, fails or is
 * cancelled.
 */
@Serializable
enum class MessageStatus {
    @SerialName("pending")
    PENDING,

    @SerialName("completed")
    COMPLETED,

    @SerialName("failed")
    FAILED,

    @SerialName("cancelled")
    CANCELLED,
}
