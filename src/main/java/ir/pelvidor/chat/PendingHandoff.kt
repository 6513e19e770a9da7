package ir.pelvidor.chat

/** A Google sign-in hand-off in progress: the [nonce] sent out as its state, and when ([createdAt], epoch ms). */
data class PendingHandoff(val nonce: String, val createdAt: Long)
