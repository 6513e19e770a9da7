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
 * The fixed starter prompts shown in the chat. Each one carries a label, the
 * full prompt handed over when tapped, and a line glyph.
 *
 * A chip launches a real question, it never pretends to hold a price.
 */
private enum class Starter(
    val label: Int,
    val prompt: Int,
    val icon: ImageVector,
) {
    /**
     * The order of these entries is the order of the chips in the row.
     */
    CompareGold(R.string.chat_starter_compare_gold_label, R.string.chat_starter_compare_gold_prompt, CompareGoldIcon),
    DollarVsGold(R.string.chat_starter_dollar_vs_gold_label, R.string.chat_starter_dollar_vs_gold_prompt, DollarDuel),
    TopSwing(R.string.chat_starter_top_swing_label, R.string.chat_starter_top_swing_prompt, TopSwingIcon),
    WatchBitcoin(R.string.chat_starter_watch_bitcoin_label, R.string.chat_starter_watch_bitcoin_prompt, WatchBitcoinIcon),
}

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
        items(Starter.entries) {
            // stringResource is composable and cannot be called inside the click lambda, so the
            // prompt is resolved here and captured for the tap.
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
    // Fifty percent corners make the chip a pill at any height.
    val shape = RoundedCornerShape(50)
    // Fill and border come before alpha, so only the glyph and label fade when disabled. Clipping
    // comes first so the press ripple stays inside the pill. heightIn comes before padding, so the
    // 40 dp minimum includes the padding.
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
        // The label beside the glyph already describes the chip, so the glyph adds no description.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = Brand.accent,
            modifier = Modifier.size(18.dp),
        )
        // A single line keeps every chip in the row the same height.
        Text(text = label, color = Brand.textSoft, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The 20-unit viewport matches the 20 dp default size, so at default size one path unit is one dp.
 */
private const val ICON_SIZE = 20f
private const val STROKE_WIDTH = 1.5f

private fun iconOf(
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
            // The colour is a placeholder, because Icon replaces it with its tint (Brand.accent).
            val ink = SolidColor(Color.Black)
            // A filled path gets no stroke, so the stroke settings only affect stroked paths.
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
private fun stroke(d: String) = IconPath(d, filled = false)

/** A filled disc centred at ([cx], [cy]) with radius 0.75 — drawn as two arcs. */
private fun dot(
    cx: Float,
    cy: Float,
): IconPath {
    val r = 0.75f
    // A single arc whose start equals its end draws nothing, so the disc is two half-circle arcs.
    // For dot(10f, 10f) it runs from 9.25 to 10.75 and back, on the y = 10 line.
    return IconPath(
        "M${cx - r} $cy A$r $r 0 1 0 ${cx + r} $cy A$r $r 0 1 0 ${cx - r} $cy Z",
        filled = true,
    )
}

/** Two price series side by side. */
private val CompareGoldIcon =
    iconOf("Compare", listOf(stroke("M3 14 L8 9 L12 12 L17 6"), stroke("M3 18 L8 13 L12 16 L17 10")))

/** Two marks over a line — a versus. */
private val DollarDuel =
    iconOf(
        "Duel",
        listOf(
            stroke("M4 16 L8 12 L11 14 L14 8 L18 10"),
            stroke("M7.8 5.5 L8.8 7.4 L10.9 7.7 L9.4 9.2 L9.8 11.3 L7.8 10.2 L5.8 11.3 L6.2 9.2 L4.7 7.7 L6.8 7.4 Z"),
            stroke("M13.3 12.8 L14.5 14.3 L16.4 14.5 L15 15.8 L15.3 17.7 L13.3 16.7 L11.3 17.7 L11.6 15.8 L10.2 14.5 L12.1 14.3 Z"),
        ),
    )

/** A rising line with its biggest move circled. */
private val TopSwingIcon =
    iconOf(
        "Swing",
        listOf(
            stroke("M3 13 L7 11 L11 14 L15 8 L18 10"),
            stroke("M5 18 L15 18"),
            stroke("M13.25 7.25 A3 3 0 1 0 16.75 7.25 A3 3 0 1 0 13.25 7.25 Z"),
        ),
    )

/** An eye that watches — alert me when it moves. */
private val WatchBitcoinIcon =
    iconOf(
        "Watch",
        listOf(
            stroke("M2.5 10 C4.6 6.4 7.5 4.75 10 4.75 C12.5 4.75 15.4 6.4 17.5 10 C15.4 13.6 12.5 15.25 10 15.25 C7.5 15.25 4.6 13.6 2.5 10 Z"),
            dot(10f, 10f),
        ),
    )

private data class IconPath(
    val d: String,
    val filled: Boolean,
)
