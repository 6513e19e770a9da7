/*
 * Renders the media input area of a chat screen from one MediaInput state object, and draws
 * nothing when that object is null. MediaPanel reads flags and lists from it and stacks several
 * sections in a column: a pulsing recording bar, an interpreting note, a tappable error note and a
 * strip of candidate chips. It also opens a separate photo source dialog. Every user action goes
 * back out through callbacks held on MediaInput. Apart from the blinking dot animation, these
 * composables keep no state of their own.
 */
package ir.pelvidor.android.ui.chat

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ir.pelvidor.android.R
import ir.pelvidor.android.media.MediaInput
import ir.pelvidor.android.ui.ErrorNote
import ir.pelvidor.android.ui.clickableIf
import ir.pelvidor.android.ui.rememberNumberFormat
import ir.pelvidor.android.ui.theme.Brand

/** The media surface: a live recording bar, the photo source chooser dialog, and the
 *  interpretation-pick strip. */
@Composable
fun MediaPanel(input: MediaInput?, modifier: Modifier = Modifier) {
    // Returning early means no dialog, column or callbacks are composed while there is no media
    // input.
    if (input == null) return

    // The dialog is composed outside the Column, so it opens in its own window whether or not any
    // column section is showing.
    if (input.photoChooserOpen) PhotoChooser(input)

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each section depends on its own flag, so several can show at once, always in this order:
        // recording, interpreting, error, candidates.
        if (input.recording) RecordingRow(input)
        if (input.busy) {
            Text(
                stringResource(R.string.media_interpreting),
                color = Brand.textMuted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
        input.errorRes?.let {
            // errorArg picks the overload: when it is set, it fills the format argument of the
            // string resource; otherwise the plain string is used.
            val message =
                if (input.errorArg != null) stringResource(it, input.errorArg)
                else stringResource(it)
            // Tapping the error note calls onDismiss, the same callback the none chip uses, so
            // both clear through one path.
            ErrorNote(message, Modifier.clickableIf(true, input.onDismiss))
        }
        // The picker is left out entirely while candidates is empty.
        if (input.candidates.isNotEmpty()) CandidatePicker(input)
    }
}

@Composable
private fun RecordingRow(input: MediaInput) {
    val transition = rememberInfiniteTransition("rec")
    // Alpha moves linearly from 1 down to 0.25 over 650 ms and then back, so one full blink takes
    // 1300 ms. It repeats for as long as the row stays composed.
    val dotAlpha by
        transition.animateFloat(
            initialValue = 1f,
            targetValue = 0.25f,
            animationSpec =
                infiniteRepeatable(
                    animation = tween(650, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
            label = "dot",
        )
    // Elapsed and limit pass through the same formatter, for example seconds 7 and maxSeconds 60
    // fill the two placeholders of media_recording.
    val format = rememberNumberFormat()
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier.fillMaxWidth()
            .background(Brand.dangerFill, shape)
            .border(1.dp, Brand.danger.copy(alpha = 0.3f), shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(9.dp).alpha(dotAlpha).background(Brand.danger, CircleShape))
        Text(
            stringResource(
                R.string.media_recording,
                format.format(input.seconds),
                format.format(input.maxSeconds),
            ),
            color = Brand.text,
            style = MaterialTheme.typography.bodySmall,
        )
        // The weighted spacer takes all leftover width, which pushes the cancel hint to the far
        // end of the row.
        Spacer(Modifier.weight(1f))
        // cancelArmed switches both the text and its color: armed shows the release hint in the
        // danger color, otherwise the slide hint in the faint color.
        Text(
            stringResource(
                if (input.cancelArmed) R.string.media_release_to_cancel
                else R.string.media_slide_to_cancel
            ),
            color = if (input.cancelArmed) Brand.danger else Brand.textFaint,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun PhotoChooser(input: MediaInput) {
    // confirmButton is left empty because the two chooser rows are the choices; both the cancel
    // button and a dismiss request go to onPhotoDismiss.
    AlertDialog(
        onDismissRequest = input.onPhotoDismiss,
        containerColor = Brand.surfaceTop,
        confirmButton = {},
        title = { Text(stringResource(R.string.media_photo_source)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                ChooserRow(R.string.media_take_photo, input.onTakePhoto)
                ChooserRow(R.string.media_from_gallery, input.onPickFromGallery)
            }
        },
        dismissButton = {
            TextButton(onClick = input.onPhotoDismiss) {
                Text(stringResource(R.string.action_cancel))
            }
        },
    )
}

@Composable
private fun ChooserRow(stringRes: Int, onClick: () -> Unit) {
    // clickableIf comes before the vertical padding, so the 14 dp above and below the text is part
    // of the full-width tap target.
    Text(
        stringResource(stringRes),
        color = Brand.text,
        style = MaterialTheme.typography.bodyLarge,
        modifier =
            Modifier.fillMaxWidth()
                .clickableIf(true, onClick)
                .padding(vertical = 14.dp),
    )
}

/** Lets the user pick one of the proposed interpretations, or none of them. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CandidatePicker(input: MediaInput) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier.fillMaxWidth()
            .background(Brand.glassFill, shape)
            .border(1.dp, Brand.hairline, shape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            stringResource(R.string.media_pick),
            color = Brand.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each candidate string is both the chip label and the value passed to onPick.
            input.candidates.forEach { candidate ->
                Chip(candidate, onClick = { input.onPick(candidate) })
            }
            // The muted none chip is always appended after the candidates and calls onDismiss
            // instead of onPick.
            Chip(
                stringResource(R.string.media_pick_none),
                onClick = input.onDismiss,
                muted = true,
            )
        }
    }
}

@Composable
private fun Chip(label: String, onClick: () -> Unit, muted: Boolean = false) {
    val shape = RoundedCornerShape(10.dp)
    // Modifier order sets the layers: the outer 2 dp padding stays outside the pill and its tap
    // area, while the 12 by 8 dp inner padding lies inside both.
    Text(
        label,
        color = if (muted) Brand.textFaint else Brand.text,
        style = MaterialTheme.typography.bodyMedium,
        modifier =
            Modifier
                .padding(vertical = 2.dp)
                .background(
                    if (muted) Brand.glassFill else Brand.primary.copy(alpha = 0.14f),
                    shape,
                )
                .border(1.dp, if (muted) Brand.hairline else Brand.primary.copy(alpha = 0.35f), shape)
                .clickableIf(true, onClick)
                .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}
