package ir.pelvidor.android.ui

import androidx.compose.runtime.MutableState

import ir.pelvidor.android.data.AppContainer

import kotlinx.coroutines.CoroutineScope

/** Hands a first message to [launchFirstMessage]. */
internal class FirstMessageLauncher(
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val creating: MutableState<Boolean>,
    private val createFailed: MutableState<Boolean>,
    private val openSession: MutableState<String?>,
) : (String, String?) -> Unit {
    /**
     * The id may be null. Both arguments pass through unchanged with the captured states, so
     * callers supply only the message and id.
     */
    override fun invoke(message: String, id: String?) {
        launchFirstMessage(container, scope, creating, createFailed, openSession, message, id)
    }
}
