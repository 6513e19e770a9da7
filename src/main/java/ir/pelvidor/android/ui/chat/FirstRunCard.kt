/*
 * Shows a one-time card that either offers to set the phone up for the agent or asks for a rating,
 * taking all three texts from the FirstRunPrompt value. It holds no state of its own: both buttons
 * only call back, so whether the card goes away is up to the caller.
 */
package ir.pelvidor.android.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.GlassCard
import ir.pelvidor.android.ui.OutlineButton
import ir.pelvidor.android.ui.PrimaryButton
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.chat.FirstRunPrompt

/** The once-only card: set the phone up for the agent, or rate the app; either can wait. */
@Composable
fun FirstRunCard(prompt: FirstRunPrompt, onAction: () -> Unit, onLater: () -> Unit) {
    // The when lists every FirstRunPrompt value with no else, so a new value will not compile
    // until it gets its own title, body and action string ids.
    val (title, body, action) = when (prompt) {
        FirstRunPrompt.SETUP -> Triple(R.string.first_run_setup_title, R.string.first_run_setup_body, R.string.first_run_setup_action)
        FirstRunPrompt.RATE -> Triple(R.string.first_run_rate_title, R.string.first_run_rate_body, R.string.first_run_rate_action)
    }
    GlassCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(title), style = MaterialTheme.typography.titleSmall, color = Brand.text)
            Text(stringResource(body), style = MaterialTheme.typography.bodySmall, color = Brand.textMuted)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryButton(stringResource(action), onAction)
                // The dismiss label is the same for both prompts; only the action text differs.
                OutlineButton(stringResource(R.string.first_run_later), onLater, color = Brand.textMuted)
            }
        }
    }
}
