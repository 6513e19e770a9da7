/*
 * Builds a shared set of Compose pieces for the app's screens: card surfaces, label and headline
 * text, two button styles, badges, error and success notes, a branded text field and a typing
 * indicator. Their colors and shapes come from Brand. Each caller's Modifier is applied first and
 * the component's own background, border and padding are chained after it, so callers control size
 * and placement while the look stays fixed. Both buttons dim to OUTLIER_ALPHA when disabled and
 * use clickableIf, so they take clicks only when enabled and not loading. TypingDots reuses
 * MutedCard, and nothing here holds state: every piece is drawn from its parameters alone.
 */
package ir.pelvidor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.pelvidor.android.ui.theme.Brand

/**
 * Reusable components. Colors resolve through [Brand].
 */

/** Alpha for dimmed content in disabled/outlier states. */
const val OUTLIER_ALPHA = 0.55f

/**
 * Background and border share one shape, so fill and outline follow the same corners; padding
 * comes last, so the 16.dp inset sits inside the drawn fill and border rather than around them.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = Brand.cardShape,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier
            .background(Brand.glass, shape)
            .border(1.dp, Brand.hairline, shape)
            .padding(16.dp),
    ) { content() }
}

/** Quieter surface for inline nested content. */
@Composable
fun MutedCard(
    modifier: Modifier = Modifier,
    shape: Shape = Brand.cardShape,
    content: @Composable () -> Unit,
) {
    // Same modifier order as GlassCard, but with a softer fill and hairline and a 14.dp inset, so
    // it reads as nested when placed inside a GlassCard.
    Box(
        modifier = modifier
            .background(Brand.glassFill, shape)
            .border(1.dp, Brand.hairlineSoft, shape)
            .padding(14.dp),
    ) { content() }
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // The accent is drawn at 80% alpha, so labels stay quieter than full-accent elements such as
    // the outline button text.
    Text(
        text = text,
        modifier = modifier,
        color = Brand.accent.copy(alpha = 0.8f),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
    )
}

@Composable
fun GradientHeadline(text: String, modifier: Modifier = Modifier) {
    // Copying headlineMedium keeps the theme's size and line height and swaps only the weight and
    // a brush, so the glyphs are painted with the gradient instead of a solid color.
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.headlineMedium.copy(
            brush = Brand.gradientText,
            fontWeight = FontWeight.Bold,
        ),
    )
}

/**
 * Enabled and loading act separately. For example, enabled = true with loading = true keeps alpha
 * at 1f but passes false to clickableIf, so the button looks active while clicks are dropped.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    /** Compact height: no vertical padding. */
    dense: Boolean = false,
) {
    val shape = RoundedCornerShape(12.dp)
    // Alpha comes first in the chain, so it fades the background, spinner and label together. The
    // click sits before padding, so the padded area also takes touches.
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else OUTLIER_ALPHA)
            .background(Brand.primaryButton, shape)
            .clickableIf(enabled && !loading, onClick)
            .padding(horizontal = 20.dp, vertical = if (dense) 0.dp else 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When dense, vertical padding is 0.dp and wrapContentHeight with unbounded = true lets
        // the Row measure at its natural height. If the caller forces a shorter button, the Row
        // stays centered and can draw past the bounds instead of squashing the label.
        Row(
            modifier = if (dense) Modifier.wrapContentHeight(Alignment.CenterVertically, unbounded = true) else Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // The spinner appears beside the label rather than in place of it. The label's 8.dp
            // start padding is added only in this case, so an idle button has no leading gap.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp).padding(end = 0.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
            Text(
                text = text,
                // Single-line + ellipsize so it can never wrap vertically
                // when the button is squeezed between siblings.
                modifier = Modifier.padding(start = if (loading) 8.dp else 0.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * A single color tints the whole button: 10% alpha fill, 30% alpha border, and full strength for
 * the spinner and label. Changing color therefore restyles every part. Padding is 16/10 dp against
 * 20/12 on PrimaryButton.
 */
@Composable
fun OutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Brand.accent,
    enabled: Boolean = true,
    loading: Boolean = false,
    /** Compact height: no vertical padding. */
    dense: Boolean = false,
) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else OUTLIER_ALPHA)
            .background(color.copy(alpha = 0.10f), shape)
            .border(1.dp, color.copy(alpha = 0.30f), shape)
            .clickableIf(enabled && !loading, onClick)
            .padding(horizontal = 16.dp, vertical = if (dense) 0.dp else 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = if (dense) Modifier.wrapContentHeight(Alignment.CenterVertically, unbounded = true) else Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = color,
                    strokeWidth = 2.dp,
                )
            }
            Text(
                text = text,
                // Single-line: never wrap one word per line when squeezed
                // between siblings.
                modifier = Modifier.padding(start = if (loading) 8.dp else 0.dp),
                maxLines = 1,
                color = color,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Tint and padding sit on the Text's own modifier, so the pill fits the text plus 7 by 3 dp. A
 * 12.sp line height on 10.sp text keeps the pill short.
 */
@Composable
fun Badge(text: String, color: Color, modifier: Modifier = Modifier, shape: Shape = Brand.chipShape) {
    Text(
        text = text,
        modifier = modifier
            .background(color.copy(alpha = 0.15f), shape)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        // On-tint text color for contrast against the tinted pill.
        color = Brand.onTint(color),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        // Never wrap a word per line when stacked beside other badges.
        maxLines = 1,
        lineHeight = 12.sp,
    )
}

/**
 * fillMaxWidth comes before the background, so the tinted box and border span the full available
 * width whatever the text length.
 */
@Composable
fun ErrorNote(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .background(Brand.dangerFill, Brand.cardShape)
            .border(1.dp, Brand.danger.copy(alpha = 0.3f), Brand.cardShape)
            .padding(12.dp),
        color = Brand.danger,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Unlike ErrorNote this note has no border. The fill is the success color at 12% alpha and the
 * text color comes from Brand.onTint, matching how Badge handles contrast.
 */
@Composable
fun SuccessNote(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .background(Brand.success.copy(alpha = 0.12f), Brand.cardShape)
            .padding(12.dp),
        color = Brand.onTint(Brand.success),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The field is fully controlled: it shows only value and reports edits through onValueChange, so
 * the caller must pass the new string back in for typing to appear. The container fill is the same
 * focused or not; only the indicator and cursor switch to Brand.primary.
 */
@Composable
fun BrandField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    isPassword: Boolean = false,
    onAction: () -> Unit = {},
) {
    // isPassword overrides keyboardType with the password keyboard. onAction is wired to Done, Go
    // and Next only, so an imeAction such as Search or Send never reaches it; Next still moves the
    // focus on after it. singleLine keeps Enter from inserting a newline.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, color = Brand.textMuted) },
        singleLine = true,
        modifier = modifier.fillMaxWidth(),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onAction() }, onGo = { onAction() }, onNext = { onAction(); defaultKeyboardAction(ImeAction.Next) }),
        shape = RoundedCornerShape(12.dp),
        textStyle = LocalTextStyle.current.copy(color = Brand.text),
        colors = TextFieldDefaults.colors(
            focusedIndicatorColor = Brand.primary,
            unfocusedIndicatorColor = Brand.hairline,
            focusedTextColor = Brand.text,
            unfocusedTextColor = Brand.text,
            cursorColor = Brand.primary,
            focusedContainerColor = Brand.glassFill,
            unfocusedContainerColor = Brand.glassFill,
        ),
    )
}

/**
 * The three dots get fixed alphas of 0.35, 0.65 and 1. Nothing here animates, so the sense of
 * motion comes only from that left-to-right step in strength.
 */
@Composable
fun TypingDots(modifier: Modifier = Modifier) {
    MutedCard(shape = Brand.bubbleShape, modifier = modifier) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Dot(0.35f); Dot(0.65f); Dot(1f)
        }
    }
}

/**
 * A 999.dp corner radius is larger than half of the 7.dp box, and RoundedCornerShape clamps it to
 * that half, so each dot draws as a full circle.
 */
@Composable
private fun Dot(alpha: Float) {
    Box(
        modifier = Modifier
            .size(7.dp)
            .background(Brand.accent.copy(alpha = alpha), RoundedCornerShape(999.dp)),
    )
}

/** Apply a click only when [enabled]. */
fun Modifier.clickableIf(enabled: Boolean, onClick: () -> Unit): Modifier =
    if (enabled) this.clickable(onClick = onClick) else this
