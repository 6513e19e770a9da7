/*
 * Builds the row of starter-prompt chips for the chat screen and the small line icons they show.
 * StarterChips goes through Starter.entries, resolves each entry's label and prompt strings, and
 * draws one StarterChip per entry. A tap sends the resolved prompt text to the caller. iconOf,
 * stroke and dot turn IconPath lists into 20-unit vector icons, where each path is either stroked
 * or filled.
 */
package ir.pelvidor.android.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.theme.Brand

/**
 * A horizontally-scrolling row of [Starter] chips. Tapping one hands its full
 * prompt to [onPick].
 *
 * Chips are [Role.Button]-clickable with an ≥40 dp height. [enabled] is
 * threaded from the caller: while it is false the chips ignore taps and the
 * row visually greys out (alpha 0.6).
 */
@Composable
fun StarterChips(
    onPick: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(horizontal = 2.dp),
    ) {
        // Chips follow the order of Starter.entries, and no key is given, so each item is
        // identified by its position.
        items(Starter.entries) {
            // The prompt is resolved here because stringResource is composable and cannot be
            // called inside the click lambda; the lambda captures the finished string.
            val prompt = stringResource(it.prompt)
            StarterChip(it.icon, stringResource(it.label), enabled, { onPick(prompt) })
        }
    }
}

/** One pill: a thin line glyph and the label, with a soft glass fill. Taps [onClick] only while [enabled]. */
@Composable
private fun StarterChip(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // A 50 percent corner makes a full pill at any chip height.
    val shape = RoundedCornerShape(50)
    // clip comes before background and clickable, so the fill and the ripple stay inside the pill;
    // heightIn sits outside padding, so the 40 dp minimum includes the 8 dp vertical padding.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier =
            Modifier
                .clip(shape)
                .background(Brand.glass, shape)
                .border(1.dp, Brand.hairline, shape)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .alpha(if (enabled) 1f else 0.6f)
                .heightIn(min = 40.dp)
                .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The glyph carries no content description because the label beside it already names the
        // chip.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = Brand.accent,
            modifier = Modifier.size(18.dp),
        )
        Text(text = label, color = Brand.textSoft, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The viewport matches the 20 dp default size, so one path unit draws as one dp at that size.
 */
private const val ICON_SIZE = 20f
/**
 * Measured in viewport units, so strokes are 1.5 dp wide at the default size.
 */
private const val STROKE_WIDTH = 1.5f

internal fun iconOf(
    name: String,
    paths: List<IconPath>,
): ImageVector =
    ImageVector
        .Builder(
            name = "Starter$name",
            defaultWidth = 20.dp,
            defaultHeight = 20.dp,
            viewportWidth = ICON_SIZE,
            viewportHeight = ICON_SIZE,
        ).apply {
            // Black is only a base colour, because Icon replaces it with its tint (Brand.accent in
            // StarterChip).
            val ink = SolidColor(Color.Black)
            // A filled path gets no stroke and a stroked path gets no fill; the stroke settings
            // have no effect on filled paths.
            paths.forEach { p ->
                addPath(
                    pathData = addPathNodes(p.d),
                    fill = if (p.filled) ink else null,
                    stroke = if (p.filled) null else ink,
                    strokeLineWidth = STROKE_WIDTH,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()

/** A stroked path (a line drawn, not filled). */
internal fun stroke(d: String) = IconPath(d, filled = false)

/** A filled disc centred at ([cx], [cy]) with radius 0.75 — drawn as two arcs. */
internal fun dot(
    cx: Float,
    cy: Float,
): IconPath {
    val r = 0.75f
    // Two half-circle arcs are used because a single arc that starts and ends at the same point
    // draws nothing. For cx=10 and cy=5 the path is M9.25 5 A0.75 0.75 0 1 0 10.75 5 A0.75 0.75 0
    // 1 0 9.25 5 Z.
    return IconPath(
        "M${cx - r} $cy A$r $r 0 1 0 ${cx + r} $cy A$r $r 0 1 0 ${cx - r} $cy Z",
        filled = true,
    )
}
