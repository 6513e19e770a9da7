package ir.pelvidor.android.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ir.pelvidor.android.BuildConfig
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.theme.Brand

/**
 * In-app "a new version is available" prompt: names the new version next to the
 * installed one and offers to get the update or dismiss the prompt.
 */
@Composable
fun UpdateAvailableDialog(newVersion: String, onGetUpdate: () -> Unit, onDismiss: () -> Unit,) {
    // Back press and taps outside call onDismiss, the same as the "later" button. The dialog never
    // hides itself. The caller must stop composing it after either callback, including
    // onGetUpdate.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onGetUpdate) { Text(stringResource(R.string.update_get)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_later)) }
        },
        title = { Text(stringResource(R.string.update_available_title)) },
        text = {
            // New version first, then the installed one.
            Text(
                text = stringResource(R.string.update_available_body, newVersion, BuildConfig.VERSION_NAME),
                color = Brand.textMuted,
            )
        },
        containerColor = Brand.surfaceTop,
    )
}
