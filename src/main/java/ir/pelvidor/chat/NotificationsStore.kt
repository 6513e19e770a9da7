package ir.pelvidor.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the user's notifications: [refreshUnread] keeps the bell's count current, [open] loads
 * the list for the notifications screen and marks everything read.
 *
 * 401 is reported through [onUnauthorized], never handled here.
 */
class NotificationsStore(
    private val notifications: NotificationsApi,
    private val scope: CoroutineScope,
    private val onUnauthorized: () -> Unit,
) {
    private val _state = MutableStateFlow(NotificationsState())
    val state: StateFlow<NotificationsState> = _state.asStateFlow()

    /** Refetches the list and its unread count. */
    fun refreshUnread() {
        scope.launch { load() }
    }

    /** Loads the list for the screen, then marks it read; the rows keep their read times as fetched. */
    fun open() {
        scope.launch {
            _state.update { it.copy(loading = true) }
            if (!load()) return@launch
            runCatching { notifications.markAllRead() }
                .onSuccess { _state.update { it.copy(unread = 0) } }
                .onFailure { if (it is ApiException && it.unauthorized) onUnauthorized() }
        }
    }

    /** Drops everything, e.g. on sign-out. */
    fun clear() {
        _state.value = NotificationsState()
    }

    private suspend fun load(): Boolean = runCatching { notifications.list() }
        .onSuccess { res ->
            _state.update { it.copy(items = res.notifications, unread = res.unread.toInt(), loading = false, offline = false) }
        }
        .onFailure { error ->
            _state.update { it.copy(loading = false, offline = true) }
            if (error is ApiException && error.unauthorized) onUnauthorized()
        }
        .isSuccess
}
