/*
 * Builds the About screen as one scrolling column holding a headline, a version card, a support
 * card and a privacy entry. Every action is handed to the caller through callbacks. Only
 * VersionCard keeps state: a busy flag and the last update-check result. Pressing its button
 * clears the result, runs the suspending check in a coroutine and stores what comes back. An
 * Available result opens a dialog, while UpToDate or Failed shows an inline note until the next
 * press.
 */
package ir.pelvidor.android.ui.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ir.pelvidor.android.BuildConfig
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.ErrorNote
import ir.pelvidor.android.ui.GlassCard
import ir.pelvidor.android.ui.GradientHeadline
import ir.pelvidor.android.ui.OutlineButton
import ir.pelvidor.android.ui.SectionLabel
import ir.pelvidor.android.ui.SuccessNote
import ir.pelvidor.android.ui.UpdateAvailableDialog
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.android.update.UpdateCheck

import kotlinx.coroutines.launch

/** About: app version + an opt-in update check, the support contact, and the privacy-policy
 * entry. */
@Composable
fun AboutScreen(
  onContactSupport: () -> Unit,
  onPrivacy: () -> Unit,
  // opt-in update check (suspending), and the handoff used when an update is available.
  onCheckUpdate: suspend () -> UpdateCheck,
  onGetUpdate: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // verticalScroll comes before padding, so the 16dp inset scrolls along with the content instead
  // of staying fixed around it.
  Column(
    modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    GradientHeadline(stringResource(R.string.about_title))
    // Only the version card gets the two update callbacks, because the check's state lives there.
    VersionCard(onCheckUpdate, onGetUpdate)
    SupportCard(onContactSupport)
    GlassCard(Modifier.fillMaxWidth()) {
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionLabel(stringResource(R.string.profile_more))
        // The muted color sets the privacy entry apart from the support action above it.
        OutlineButton(
          stringResource(R.string.privacy_title),
          color = Brand.textMuted,
          onClick = onPrivacy,
          modifier = Modifier.fillMaxWidth(),
        )
      }
    }
  }
}

// ── نسخه برنامه + بررسی بروزرسانی ────────────────────────────────────────────────────────────

/** Installed version + the opt-in update check. */
@Composable
private fun VersionCard(
  onCheckUpdate: suspend () -> UpdateCheck,
  onGetUpdate: () -> Unit,
) {
  // This scope belongs to the composition, so leaving the screen cancels a pending check and its
  // result is never written.
  val scope = rememberCoroutineScope()
  // busy only feeds the button's loading flag, and onClick does not read it itself.
  var busy by remember { mutableStateOf(false) }
  // non-null while a check's result is showable: an actionable dialog for Available, or
  // the inline note for UpToDate/Failed. Dismissing the dialog returns to the button.
  var result by remember { mutableStateOf<UpdateCheck?>(null) }
  // LRI/PDI isolate the version run from the surrounding RTL text.
  val version =
    "\u2066" + stringResource(R.string.profile_version_value, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toString()) + "\u2069"
  GlassCard(Modifier.fillMaxWidth()) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      SectionLabel(stringResource(R.string.profile_version_title))
      Text(version, color = Brand.text, style = MaterialTheme.typography.bodyMedium)
      // A null result, both before the first check and while one runs, falls into the else branch
      // and shows no note.
      when (result) {
        UpdateCheck.UpToDate -> SuccessNote(stringResource(R.string.profile_up_to_date))
        UpdateCheck.Failed -> ErrorNote(stringResource(R.string.profile_check_failed))
        else -> {} // Available renders as the dialog below
      }
      // result is cleared before launching, so an earlier UpToDate or Failed note disappears as
      // soon as the button is pressed rather than when the new answer arrives.
      OutlineButton(
        stringResource(R.string.profile_check_update),
        onClick = {
          busy = true
          result = null
          scope.launch {
            // The coroutine suspends here until the check returns, and the two writes below then
            // trigger the recomposition that shows the note or the dialog.
            val check = onCheckUpdate()
            busy = false
            result = check
          }
        },
        modifier = Modifier.fillMaxWidth(),
        loading = busy,
      )
    }
  }
  (result as? UpdateCheck.Available)?.let { available ->
    UpdateAvailableDialog(
      newVersion = available.manifest.versionName,
      onGetUpdate = {
        result = null
        onGetUpdate()
      },
      onDismiss = { result = null },
    )
  }
}

/** Support: a short hint + the contact action. */
@Composable
private fun SupportCard(onContactSupport: () -> Unit) {
  // The card only shows a hint and forwards the contact action, with no state of its own.
  GlassCard(Modifier.fillMaxWidth()) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      SectionLabel(stringResource(R.string.support_title))
      Text(
        stringResource(R.string.support_hint),
        color = Brand.textMuted,
        style = MaterialTheme.typography.bodySmall,
      )
      OutlineButton(
        stringResource(R.string.support_action),
        onClick = onContactSupport,
        modifier = Modifier.fillMaxWidth(),
      )
      SelectionContainer {}
    }
  }
}
