package ir.pelvidor.chat

import ir.pelvidor.wire.ChatSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State holder for the conversation list: loads it ([refresh]), creates ([create]) and
 * deletes ([delete]) sessions, updating the list without waiting on a reload.
 *
 * [onUnauthorized] fires when an operation reports a 401.
 */
class SessionsStore(
    private val chat: ChatApi,
    private val scope: CoroutineScope,
    private val onUnauthorized: () -> Unit,
) {
    private val _state = MutableStateFlow(SessionsState())
    val state: StateFlow<SessionsState> = _state.asStateFlow()

    fun refresh() {
        scope.launch {
            // On failure the previous sessions are kept and only the error flag changes. A later
            // success clears the flag.
            _state.update { it.copy(loading = true) }
            runCatching {
                val sessions = chat.listSessions()
                _state.update { it.copy(loading = false, offline = false, sessions = sort(sessions)) }
            }.onFailure { error ->
                _state.update { it.copy(loading = false, offline = true) }
                if (error is ApiException && error.unauthorized) onUnauthorized()
            }
        }
    }

    /** Creates an empty conversation, or null on failure. */
    suspend fun create(): ChatSession? {
        // This runs in the caller's coroutine, not in scope, so the caller can await the result.
        _state.update { it.copy(busy = true) }
        return try {
            val session = chat.createSession()
            upsert(session)
            session
        } catch (error: Throwable) {
            if (error is ApiException && error.unauthorized) onUnauthorized()
            null
        } finally {
            // Clears the flag on success, failure and cancellation alike.
            _state.update { it.copy(busy = false) }
        }
    }

    /** Removes a conversation from the list right away, then deletes it on the server. */
    fun delete(sessionId: String) {
        scope.launch {
            // The removal is applied before the server call and is not undone if the delete fails,
            // so the session stays hidden until the next refresh.
            _state.update { current ->
                current.copy(sessions = current.sessions.filterNot { it.id == sessionId })
            }
            runCatching { chat.deleteSession(sessionId) }.onFailure { error ->
                if (error is ApiException && error.unauthorized) onUnauthorized()
            }
        }
    }

    /** Adds or replaces one session in the list. */
    fun upsert(session: ChatSession) {
        // Dropping any entry with the same id before adding keeps ids unique, and re-sorting moves
        // a changed session into place.
        _state.update { current ->
            current.copy(sessions = sort(current.sessions.filterNot { it.id == session.id } + session))
        }
    }

    /** Newest first. */
    private fun sort(sessions: List<ChatSession>): List<ChatSession> =
        sessions.sortedByDescending { it.updatedAt }
}
