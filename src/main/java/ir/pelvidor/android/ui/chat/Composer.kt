/*
 * Draws the chat input bar: a growing text field, optional photo and hold-to-record buttons, and a
 * send or stop button. The caller owns the state and passes in the text, the sending flag and an
 * optional stop callback. A non-null onStop locks editing and shows stop in place of send. The
 * hold button reads MediaInput's flags on every recomposition and reports the gesture back in this
 * order: onRecordStart, then onRecordArmCancel each time the cancel distance is crossed, then
 * onRecordRelease once the press ends.
 */
package ir.pelvidor.android.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.pelvidor.android.R
import ir.pelvidor.android.media.MediaInput
import ir.pelvidor.android.ui.BrandIcons
import ir.pelvidor.android.ui.OutlineButton
import ir.pelvidor.android.ui.PrimaryButton
import ir.pelvidor.android.ui.theme.Brand

private val CONTROL_SIZE = 44.dp // a comfortable ≥ 44 dp touch target

/**
 * Holds no state of its own: every keystroke goes through onValueChange, and the caller must feed
 * the new text back as value.
 */
@Composable
fun Composer(
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onStop: (() -> Unit)?,
    sending: Boolean,
    modifier: Modifier = Modifier,
    media: MediaInput? = null,
) {
    val shape = RoundedCornerShape(18.dp)
    // Blank text cannot be sent: "  " gives false, while "hi" with sending false and onStop null
    // gives true.
    val canSend = value.isNotBlank() && !sending && onStop == null

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Brand.glass, shape)
            .border(1.dp, Brand.hairline, shape)
            .padding(6.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Text field bubble; it grows with its text up to 160 dp.
        Box(
            Modifier
                .weight(1f)
                .heightIn(min = CONTROL_SIZE)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The Box stacks the placeholder under the field. The check uses isEmpty, not isBlank,
            // so a single space already hides the placeholder.
            if (value.isEmpty()) {
                Text(
                    stringResource(R.string.chat_placeholder),
                    color = Brand.textFaint,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Only a pending stop disables typing; the sending flag alone leaves the field
            // editable.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 160.dp),
                textStyle = LocalTextStyle.current.copy(color = Brand.text),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Default
                ),
                cursorBrush = SolidColor(Brand.primary),
                enabled = onStop == null
            )
        }

        // Photo and voice input, then the send or stop button.
        Row(
            modifier = Modifier.height(CONTROL_SIZE),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Without a MediaInput, neither the photo nor the microphone control is shown.
            if (media != null) {
                // Photo is blocked while a send or stop is pending, while media is busy, and
                // during a recording.
                IconAction(
                    icon = BrandIcons.camera,
                    label = stringResource(R.string.media_photo),
                    onClick = media.onPhotoTap,
                    enabled = !sending && onStop == null && !media.busy && !media.recording,
                )
                // A running recording keeps the microphone enabled even when sending or busy is
                // true. For example, recording = true with busy = true still gives enabled = true.
                HoldToTalkButton(
                    input = media,
                    enabled = (!sending && onStop == null && !media.busy) || media.recording,
                )
            }

            // While a stop callback is supplied, the stop button takes the send button's place.
            if (onStop != null) {
                OutlineButton(
                    text = stringResource(R.string.chat_stop),
                    onClick = onStop,
                    modifier = Modifier.height(CONTROL_SIZE),
                    color = Brand.danger,
                    dense = true
                )
            } else {
                // While sending, the label changes and loading is shown; canSend is false in that
                // state, so the button is disabled.
                PrimaryButton(
                    text = stringResource(if (sending) R.string.chat_sending else R.string.chat_send),
                    onClick = onSubmit,
                    modifier = Modifier.height(CONTROL_SIZE),
                    enabled = canSend,
                    loading = sending,
                    dense = true
                )
            }
        }
    }
}

/**
 * Square icon button at the shared control size. When disabled, the icon tint is dimmed to 40%
 * alpha, and label serves as its content description.
 */
@Composable
private fun IconAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean,
    tint: Color = Brand.textFaint,
) {
    IconButton(onClick = onClick, modifier = Modifier.size(CONTROL_SIZE), enabled = enabled) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            tint = if (enabled) tint else tint.copy(alpha = 0.4f),
            modifier = Modifier.size(22.dp)
        )
    }
}

/**
 * Voice input as **press-and-hold**, handled by hand rather than by a tap / long-press.
 *
 * A `pointerInput` over the whole button watches **that pointer's own**
 * `changes.pressed == false` as the release. The user keeps the finger down and lets
 * go when *they* choose; dragging far enough away arms a cancel.
 */
@Composable
private fun HoldToTalkButton(input: MediaInput, enabled: Boolean) {
    // Density turns the 64 dp cancel radius into pixels, because pointer positions are in pixels.
    // At density 2.0 the radius is 128 px.
    val density = LocalDensity.current
    // How far the thumb may stray before the gesture means "cancel".
    val cancelPx = with(density) { 64.dp.toPx() }
    // The spoken label follows the recording flag, so it reads as stop while recording and record
    // otherwise.
    val recordingLabel = stringResource(
        if (input.recording) R.string.media_stop else R.string.media_record
    )
    // The gesture block is installed once; these give it each recomposition's values
    // rather than the ones it first closed over.
    val latestInput by rememberUpdatedState(input)
    val latestEnabled by rememberUpdatedState(enabled)

    Box(
        Modifier
            .size(CONTROL_SIZE)
            .pointerInput(Unit) {
                // Handles one press per pass; awaitEachGesture waits for every pointer to lift
                // before it starts the next pass.
                awaitEachGesture {
                    // Accepts the down even if something else has already consumed it, so the
                    // button still reacts inside consuming containers.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Enabled is checked only at press time. A disabled press is ignored without
                    // consuming it and starts no recording, and disabling the button mid-hold does
                    // not end the loop.
                    if (!latestEnabled) return@awaitEachGesture
                    // Take the pointer, so a scrolling parent does not steal the gesture.
                    down.consume()

                    // Recording starts only after a live, enabled press has been claimed.
                    latestInput.onRecordStart()

                    // Holds the last armed state that was reported, so onRecordArmCancel fires
                    // only on a change. At a 128 px radius, a drag to 150 px reports true, and a
                    // return to 100 px reports false.
                    var moved = false
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Other fingers are ignored by matching the original pointer id. If
                            // that pointer is missing from an event, the loop treats it as the end
                            // of the press.
                            val sample = event.changes.firstOrNull { it.id == down.id }
                            if (sample == null || !sample.pressed) break
                            // Distance is measured in a straight line from the first touch point,
                            // not from the previous sample.
                            val drifted = (sample.position - down.position).getDistance() > cancelPx
                            if (drifted != moved) {
                                moved = drifted
                                latestInput.onRecordArmCancel(drifted)
                            }
                            // Consuming each move stops parents from scrolling or dragging while
                            // the finger is held.
                            sample.consume()
                        }
                    } finally {
                        // Released — or the pointer was lost, or the button left the
                        // composition, which ends the recording just the same.
                        latestInput.onRecordRelease()
                    }
                }
            }
            .semantics { contentDescription = recordingLabel },
        contentAlignment = Alignment.Center
    ) {
        // Cancel-armed is checked first, but both it and recording use the danger color; the
        // enabled and disabled tints apply only when neither is set.
        val tint = when {
            input.cancelArmed -> Brand.danger
            input.recording -> Brand.danger
            enabled -> Brand.textFaint
            else -> Brand.textFaint.copy(alpha = 0.4f)
        }
        // The icon has no description of its own because the Box semantics already carry the
        // label. It grows from 22 to 26 dp while recording.
        Icon(
            imageVector = BrandIcons.microphone,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(if (input.recording) 26.dp else 22.dp)
        )
    }
}
