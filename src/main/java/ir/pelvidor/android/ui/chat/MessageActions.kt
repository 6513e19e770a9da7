/*
 * Renders two chips under a chat message: one copies the message's share text to the clipboard,
 * the other sends that same text and a subject to the system share sheet. MessageActions builds
 * both chips through ActionChip, which draws a filled row with a glyph and a label. The glyph
 * lambda receives the chip's tint, so the icon and the text always match. The copy chip keeps a
 * copied flag, and a LaunchedEffect clears that flag after a fixed delay.
 */
package ir.pelvidor.android.ui.chat

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ir.pelvidor.android.R
import ir.pelvidor.android.shareText
import ir.pelvidor.android.ui.clickableIf
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.android.ui.theme.ChatType
import ir.pelvidor.wire.ChatMessage
import kotlinx.coroutines.delay

/**
 * How long the copied confirmation stays visible once it is shown, in milliseconds.
 */
private const val COPIED_FEEDBACK_MS = 1_600L

/**
 * Shared by both chip glyphs so the copy and share icons render at the same size.
 */
private val ICON_SIZE = 13.dp

/**
 * The tappable copy / share chips that act on one message's reply; the copy chip's label
 * confirms that the copy landed.
 */
@Composable
fun MessageActions(
    message: ChatMessage,
    modifier: Modifier = Modifier,
) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Computed on every composition and passed to messageShareText by both chips, so copied and
    // shared text are built the same way.
    val labels = shareLabels()
    // Keyed on message.id, so the flag starts false again when this composable is reused for a
    // different message.
    var copied by remember(message.id) { mutableStateOf(false) }

    // Swap the label back from "Copied" after a short delay.
    LaunchedEffect(copied) {
        // The effect also reruns when the flag drops back to false, and this guard makes that run
        // do nothing. A second tap during the delay leaves the value true, so the timer does not
        // restart or extend.
        if (copied) {
            delay(COPIED_FEEDBACK_MS)
            copied = false
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Label and tint both follow the flag: while it is true the chip reads as copied in
        // Brand.success, otherwise it reads as copy in Brand.textMuted.
        ActionChip(
            text = stringResource(if (copied) R.string.action_copied else R.string.action_copy),
            icon = { tint -> ClipboardGlyph(size = ICON_SIZE, tint = tint) },
            tint = if (copied) Brand.success else Brand.textMuted,
            onClick = {
                clipboard.setText(AnnotatedString(messageShareText(message, labels)))
                // The copied label is only shown below Android 13.
                copied = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            },
        )
        // The share chip has no feedback state and always stays in the muted tint.
        ActionChip(
            text = stringResource(R.string.action_share),
            icon = { tint -> ShareGlyph(size = ICON_SIZE, tint = tint) },
            tint = Brand.textMuted,
            onClick = { context.shareText(messageShareText(message, labels), messageShareSubject(message)) },
        )
    }
}

@Composable
private fun ActionChip(
    text: String,
    icon: @Composable (Color) -> Unit,
    tint: Color,
    onClick: () -> Unit,
) {
    // Background and click come before padding, so the fill and the tap area cover the padded
    // region. heightIn keeps every chip at least 32dp tall.
    Row(
        modifier = Modifier
            .background(Brand.glassFill, Brand.chipShape)
            .clickableIf(true, onClick)
            .heightIn(min = 32.dp)
            .padding(horizontal = 11.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same tint colours the glyph and the label.
        icon(tint)
        Text(text = text, style = ChatType.meta, color = tint)
    }
}

/** The copy chip's glyph, drawn from the app's copy icon. */
@Composable
private fun ClipboardGlyph(size: Dp, tint: Color) {
    Icon(painterResource(R.drawable.ic_copy), contentDescription = null, modifier = Modifier.size(size), tint = tint)
}

/** The share chip's glyph. */
@Composable
private fun ShareGlyph(size: Dp, tint: Color) {
    Icon(Icons.Outlined.Share, contentDescription = null, modifier = Modifier.size(size), tint = tint)
}
