/*
 * Serializable payload pairing a UserNotification list with a separate Long field, unread.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class ListNotificationsResponse(
    val notifications: List<UserNotification>,
    val unread: Long,
)
