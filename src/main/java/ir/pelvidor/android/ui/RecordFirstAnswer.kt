package ir.pelvidor.android.ui

import androidx.compose.runtime.State

import ir.pelvidor.android.data.AppContainer
import ir.pelvidor.chat.AppFunnelEvent
import ir.pelvidor.chat.ConversationState

/**
 * Records the conversation's messages in the first-run store and reports
 * [AppFunnelEvent.FIRST_ANSWER] when that returns a positive count.
 */
internal suspend fun recordFirstAnswer(container: AppContainer, state: State<ConversationState>) {
    val answered = container.firstRun.record(state.value.messages)
    // Only a positive count from record reports the funnel event. Zero or a negative count reports
    // nothing.
    if (answered > 0) {
        container.funnel.reach(AppFunnelEvent.FIRST_ANSWER)
    }
}
