package ir.pelvidor.android.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ir.pelvidor.android.data.AppContainer
import ir.pelvidor.android.onboarding.OnboardingActivity
import ir.pelvidor.android.ui.chat.FirstRunCard
import ir.pelvidor.chat.FirstRunPrompt

/**
 * The first-run card for a [FirstRunPrompt]: the setup action opens onboarding; the rate action
 * records the funnel event, marks the prompt as rated and starts the rate intent, if any.
 */
internal class SignedInShellFirstRunCard(
    private val prompt: FirstRunPrompt,
    private val context: Context,
    private val container: AppContainer,
    private val rateIntent: Intent?,
    private val scope: BoxScope,
    private val laterThisRun: androidx.compose.runtime.MutableState<Set<FirstRunPrompt>>,
) {
    @Composable
    operator fun invoke() {
        // The callback is rebuilt only when one of these keys changes, so FirstRunCard gets the
        // same lambda instance across recompositions otherwise.
        val onAction = remember(prompt, context, container, rateIntent, scope) {
            { onPromptAction(prompt, context, container, rateIntent, scope) }
        }
        // laterThisRun is read when the callback runs, not captured at remember time, so the
        // newest set is always extended.
        val onLater = remember(prompt, container) {
            {
                // Hides the card for the rest of this run; a rate prompt is also deferred.
                if (prompt == FirstRunPrompt.RATE) container.firstRun.deferRate()
                // Adding to a Set makes a repeated tap on the same prompt a no-op.
                laterThisRun.value = laterThisRun.value + prompt
            }
        }
        FirstRunCard(prompt, onAction, onLater)
    }

    private fun onPromptAction(
        prompt: FirstRunPrompt,
        context: Context,
        container: AppContainer,
        rateIntent: Intent?,
        scope: BoxScope,
    ) {
        when (prompt) {
            FirstRunPrompt.SETUP ->
                context.startActivity(Intent(context, OnboardingActivity::class.java))
            FirstRunPrompt.RATE -> {
                // The funnel event and rated() are recorded before the launch, so they count even
                // when rateIntent is null or starting it fails.
                container.funnel.reach(
                    ir.pelvidor.chat.AppFunnelEvent.RATE_TAPPED,
                )
                container.firstRun.rated()
                if (rateIntent != null) {
                    // A failed launch is swallowed, so the tap never crashes the shell.
                    runCatching { context.startActivity(rateIntent) }
                }
            }
        }
    }
}
