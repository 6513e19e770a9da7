/*
 * Keeps one chat session's message list as a single state flow that screens observe. start fetches
 * the history once, then folds each live stream event into the state through reduce, passing
 * session updates to onSessionUpdated first. send shows the user's text at once under a temporary
 * id and swaps it for the server's user and assistant messages when the call returns, or drops it
 * and records an error. Load, send and cancel failures become ConversationError values, and an
 * unauthorized ApiException also calls onUnauthorized.
 */
package ir.pelvidor.chat

import ir.pelvidor.wire.ChatEvent
import ir.pelvidor.wire.ChatMessage
import ir.pelvidor.wire.ChatRole
import ir.pelvidor.wire.ChatSession
import ir.pelvidor.wire.ChatLocale
import ir.pelvidor.wire.MessageStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One open conversation: the server history in, optimistic appends out. Owns the
 * live-update stream job, so the screen only reads [state] and calls the verbs.
 */
class ConversationStore(
    val sessionId: String,
    private val chat: ChatApi,
    private val stream: ChatStream,
    private val scope: CoroutineScope,
    private val locale: () -> ChatLocale,
    private val onSessionUpdated: (ChatSession) -> Unit,
    private val onUnauthorized: () -> Unit,
) {
    private val _state = MutableStateFlow(ConversationState(loading = true))
    val state: StateFlow<ConversationState> = _state.asStateFlow()

    /**
     * Non-null once start has run, which makes later start calls no-ops.
     */
    private var streamJob: Job? = null
    /**
     * Gives each optimistic echo a distinct local id: the first send uses "temp-0", the next
     * "temp-1".
     */
    private var tempCounter = 0

    /** Loads the history and attaches the live stream, once. */
    fun start() {
        if (streamJob != null) return
        load()
        streamJob = scope.launch {
            stream.events(sessionId).collect { event ->
                if (event is ChatEvent.SessionUpdated) onSessionUpdated(event.session)
                _state.update { it.reduce(event) }
            }
        }
    }

    fun load() {
        scope.launch {
            // Clears any earlier error so a retry shows loading rather than the old failure.
            _state.update { it.copy(loading = true, error = null) }
            try {
                val history = chat.listMessages(sessionId)
                _state.update { it.mergeFetched(history).copy(loading = false) }
            } catch (e: Throwable) {
                _state.update { it.copy(loading = false, error = ConversationError.Load) }
                e.notifyIfUnauthorized()
            }
        }
    }

    /** Sends [text] with an optimistic echo; the reply carries both settled messages. */
    fun send(text: String, origin: String? = null) {
        val trimmed = text.trim()
        // Blank text, a send in flight or a pending message make this a no-op, so a second send
        // cannot add another echo before the first call settles.
        if (trimmed.isEmpty() || _state.value.sending || _state.value.pending != null) return
        val tempId = "temp-${tempCounter++}"
        _state.update {
            it.copy(sending = true, error = null).upsert(
                ChatMessage(
                    tempId, sessionId, ChatRole.USER, MessageStatus.COMPLETED, trimmed, emptyList(), "", "",
                    origin = origin,
                ),
            )
        }
        scope.launch {
            try {
                val response = chat.send(sessionId, trimmed, locale(), origin)
                _state.update {
                    // The echo is removed by its temporary id before the server's two messages are
                    // upserted.
                    it.copy(
                        messages = it.messages.filterNot { m -> m.id == tempId },
                        sending = false,
                    ).upsert(response.userMessage).upsert(response.assistantMessage)
                }
                onSessionUpdated(response.session)
            } catch (e: Throwable) {
                // A quota refusal gets its own error; anything else is a plain send failure.
                val error = (e as? ApiException)
                    ?.takeIf { it.quotaExceeded }
                    ?.let { ConversationError.Quota(it.refusal ?: QuotaRefusal.Tokens) }
                    ?: ConversationError.Send
                // The echo is dropped on failure too, so the unsent text leaves the list and only
                // the error remains.
                _state.update {
                    it.copy(messages = it.messages.filterNot { m -> m.id == tempId }, sending = false, error = error)
                }
                e.notifyIfUnauthorized()
            }
        }
    }

    fun stop() {
        // Only a pending message can be stopped; with none, nothing is launched.
        val pendingId = _state.value.pending?.id ?: return
        scope.launch {
            try {
                // A successful cancel changes no state here; only a failure sets the Cancel error.
                chat.cancel(sessionId, pendingId)
            } catch (e: Throwable) {
                _state.update { it.copy(error = ConversationError.Cancel) }
                e.notifyIfUnauthorized()
            }
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }

    private fun Throwable.notifyIfUnauthorized() {
        if (this is ApiException && unauthorized) onUnauthorized()
    }

}
