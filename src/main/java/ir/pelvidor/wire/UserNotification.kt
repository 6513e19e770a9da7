/*
 * Serializable user notification; id, body and createdAt are required, while the four nullable
 * fields default to null and may be omitted.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class UserNotification(
    val id: String,
    val body: String,
    val createdAt: String,
    val title: String? = null,
    val link: String? = null,
    val readAt: String? = null,
    val watchId: String? = null,
)
