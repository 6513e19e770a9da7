package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * User profile as sent by the server. [name], [phoneNumber], [image] and [credits]
 * are optional and are null when the server omits them.
 */
@Serializable
data class PublicUser(
    val id: String,
    val email: String,
    val usage: TokenUsage,
    val createdAt: String,
    val updatedAt: String,
    val name: String? = null,
    val phoneNumber: String? = null,
    val image: String? = null,
    val credits: CreditWindows? = null,
)
