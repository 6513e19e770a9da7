package ir.pelvidor.android.ui

import androidx.compose.runtime.MutableState

import ir.pelvidor.android.data.AppContainer

import kotlinx.coroutines.CoroutineScope
import ir.pelvidor.chat.AppFunnelEvent
import kotlinx.coroutines.launch

/** Hands a first message to [launchFirstMessage]. */
internal class FirstMessageLauncher(
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val creating: MutableState<Boolean>,
    private val createFailed: MutableState<Boolean>,
    private val openSession: MutableState<String?>,
) : (String, String?) -> Unit {
    /**
     * The origin may be null. Both arguments pass through unchanged with the captured states, so
     * callers supply only the message and origin.
     */
    override fun invoke(message: String, origin: String?) {
        launchFirstMessage(container, scope, creating, createFailed, openSession, message, origin)
    }
}

/**
 * Opens a session for the first [message] of a chat and sends it there (with its [origin],
 * such as "voice"). [creating] is up while the session is made; [createFailed] tells the home
 * that it could not be.
 */
internal fun launchFirstMessage(
    container: AppContainer,
    scope: CoroutineScope,
    creating: MutableState<Boolean>,
    createFailed: MutableState<Boolean>,
    openSession: MutableState<String?>,
    message: String,
    origin: String?,
) {
    if (message.isBlank() || creating.value) return
    creating.value = true
    createFailed.value = false
    scope.launch {
        val session = container.sessions.create()
        creating.value = false
        if (session == null) {
            createFailed.value = true
            return@launch
        }
        container.funnel.reach(AppFunnelEvent.FIRST_QUESTION)
        openSession.value = session.id
        container.conversation(session.id).send(message, origin)
    }
}
