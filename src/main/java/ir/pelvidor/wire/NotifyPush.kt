/*
 * Holds one push notification's fields for kotlinx serialization; link and watchId default to
 * null, so input may omit them.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class NotifyPush(
    val id: String,
    val title: String,
    val body: String,
    val link: String? = null,
    val watchId: String? = null,
)
