package ir.pelvidor.chat

import ir.pelvidor.wire.UserNotification

/** The user's notifications and the unread count behind the bell. */
data class NotificationsState(
    val items: List<UserNotification> = emptyList(),
    val unread: Int = 0,
    val loading: Boolean = false,
    val offline: Boolean = false,
)
