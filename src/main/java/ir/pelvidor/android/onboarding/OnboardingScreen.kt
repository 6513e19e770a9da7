/*
 * Renders an onboarding wizard in Compose from data the caller supplies: a list of steps, an
 * optional note and two callbacks. OnboardingScreen stacks one StepCard per step, then the note,
 * then two buttons in a spaced column over the aurora background. StepCard chooses between a
 * compact done row and an actionable card. Both forms use StepBadge for their circular marker. No
 * state is kept here, so a step's done flag only changes when the caller recomposes with a new
 * list.
 */
package ir.pelvidor.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.pelvidor.android.R
import ir.pelvidor.android.ui.GlassCard
import ir.pelvidor.android.ui.MutedCard
import ir.pelvidor.android.ui.OutlineButton
import ir.pelvidor.android.ui.theme.AuroraBackground
import ir.pelvidor.android.ui.theme.Brand

/** One wizard step: what it asks for, its button, and whether it is already [done]. */
data class OnboardingStep(
    val title: String,
    val body: String,
    val actionLabel: String,
    val done: Boolean,
    val onAction: () -> Unit,
)

/** Advice shown under the steps when there is no screen to open for it. */
data class OnboardingNote(val title: String, val body: String)

/**
 * The modifier goes to the inner column, not to the background wrapper, so callers control padding
 * and size of the content only.
 */
@Composable
fun OnboardingScreen(
    steps: List<OnboardingStep>,
    note: OnboardingNote?,
    onPrivacy: () -> Unit,
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AuroraBackground {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // forEachIndexed is zero-based, so one is added to get the displayed number. Done
            // steps still use up a number: with three steps where the second is done, the pending
            // cards show 1 and 3.
            steps.forEachIndexed { index, step -> StepCard(index + 1, step) }
            // A null note adds no child, and spacedBy only puts space between children that exist,
            // so no empty gap is left.
            if (note != null) NoteCard(note)
            // Both buttons are shown whatever the done flags are; starting is not gated on the
            // steps here.
            OutlineButton(stringResource(R.string.onboarding_privacy_link), onPrivacy)
            OutlineButton(stringResource(R.string.onboarding_start), onStart)
        }
    }
}

@Composable
private fun StepCard(number: Int, step: OnboardingStep) {
    if (step.done) {
        // A granted step shows as a compact "done" row instead of an actionable card.
        MutedCard(Modifier.fillMaxWidth()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StepBadge(Brand.success) {
                    // The check has no content description, because the done label in the same row
                    // states the step's status in text.
                    Icon(
                        Icons.Filled.Check, null, Modifier.size(14.dp), tint = Brand.success,
                    )
                }
                // weight(1f) lets the title fill the free width, which pushes the done label to
                // the row's end.
                Text(
                    step.title, color = Brand.textSoft,
                    style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f),
                )
                Text(
                    stringResource(R.string.onboarding_step_done),
                    color = Brand.success, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        // The early return stops the pending card below from also being drawn for a finished step.
        return
    }
    GlassCard(Modifier.fillMaxWidth()) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The pending badge shows the step number, while the done row above shows a check in a
            // success-coloured badge instead.
            StepBadge(Brand.primary) {
                Text(
                    number.toString(), color = Brand.primary,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }
            // The weight lets the text column take the row width left after the 26dp badge, so
            // long bodies wrap instead of overflowing.
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    step.title, color = Brand.text,
                    style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold,
                )
                Text(step.body, color = Brand.textMuted, style = MaterialTheme.typography.bodySmall)
                // The button only calls the step's action. Marking the step done depends on the
                // caller passing in an updated step.
                OutlineButton(step.actionLabel, step.onAction)
            }
        }
    }
}

@Composable
private fun StepBadge(color: Color, content: @Composable () -> Unit) {
    // One colour at alpha 0.14 fills the disc and at 0.35 draws the rim, giving a faint tint with
    // a clearer edge. The fixed 26dp holds either the 14dp check or a 12sp number.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(26.dp)
            .background(color.copy(alpha = 0.14f), CircleShape)
            .border(1.dp, color.copy(alpha = 0.35f), CircleShape),
    ) { content() }
}

@Composable
private fun NoteCard(note: OnboardingNote) {
    MutedCard(Modifier.fillMaxWidth()) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The info icon is decorative, with a null description; the title and body carry the
            // note's meaning.
            Icon(Icons.Filled.Info, null, Modifier.size(18.dp), tint = Brand.textFaint)
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    note.title,
                    color = Brand.textSoft,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    note.body,
                    color = Brand.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
