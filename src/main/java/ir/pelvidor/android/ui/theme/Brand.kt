/*
 * Gives the UI one place for brand colours, shapes and palette tokens. The indigo-to-violet
 * colours, the button gradient and the corner shapes are fixed values that stay the same in any
 * theme. Every other token is a composable getter that reads LocalBrandPalette at the call site,
 * so it follows whichever palette the surrounding composition provides. The themed and onTint
 * helpers choose between colours by reading that palette's isDark flag.
 */
package ir.pelvidor.android.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Brand helpers that adapt to the theme: every token resolves against the
 * active brand palette.
 */
object Brand {
    // indigo → violet → purple
    val primary = Color(0xFF6366F1)
    val primaryMid = Color(0xFF8B5CF6)
    val primaryEnd = Color(0xFFA855F7)

    /**
     * No colour stops are given, so the three colours sit evenly along the gradient: primary at 0,
     * primaryMid at 0.5 and primaryEnd at 1. Ending at Offset.Infinite makes the gradient run
     * diagonally across whatever area it fills.
     */
    val primaryButton: Brush = Brush.linearGradient(
        colors = listOf(primary, primaryMid, primaryEnd),
        start = Offset.Zero,
        end = Offset.Infinite,
    )

    // Shape scale
    val cardShape = RoundedCornerShape(16.dp)
    val bubbleShape = RoundedCornerShape(18.dp)
    /**
     * A 999.dp radius is larger than half the height of any ordinary chip, and Compose limits each
     * corner to half the shape's smaller side, so the result is a full pill shape.
     */
    val chipShape = RoundedCornerShape(999.dp)

    // ── surfaces ──────────────────────────────────────────────────────────────
    val isDark @Composable get() = LocalBrandPalette.current.isDark
    /**
     * Each getter reads LocalBrandPalette.current when it is called, so it only works inside
     * composition, and a caller recomposes whenever a different palette is provided.
     */
    val surfaceTop @Composable get() = LocalBrandPalette.current.surfaceTop
    val surfaceMid @Composable get() = LocalBrandPalette.current.surfaceMid
    val surfaceBottom @Composable get() = LocalBrandPalette.current.surfaceBottom

    val auroraIndigo @Composable get() = LocalBrandPalette.current.auroraIndigo
    val auroraViolet @Composable get() = LocalBrandPalette.current.auroraViolet
    val auroraDeep @Composable get() = LocalBrandPalette.current.auroraDeep
    val accent @Composable get() = LocalBrandPalette.current.accent

    // ── text ──────────────────────────────────────────────────────────────────
    val text @Composable get() = LocalBrandPalette.current.text
    val textSoft @Composable get() = LocalBrandPalette.current.textSoft
    val textMuted @Composable get() = LocalBrandPalette.current.textMuted
    val textFaint @Composable get() = LocalBrandPalette.current.textFaint

    // ── structure ─────────────────────────────────────────────────────────────
    val hairline @Composable get() = LocalBrandPalette.current.hairline
    val hairlineSoft @Composable get() = LocalBrandPalette.current.hairlineSoft
    val glassFill @Composable get() = LocalBrandPalette.current.glassFill
    val rowFill @Composable get() = LocalBrandPalette.current.rowFill

    // ── semantic ──────────────────────────────────────────────────────────────
    val danger @Composable get() = LocalBrandPalette.current.danger
    /**
     * These values come straight from the palette, so each theme sets its own danger, warning and
     * success shades.
     */
    val dangerFill @Composable get() = LocalBrandPalette.current.dangerFill
    val warning @Composable get() = LocalBrandPalette.current.warning
    val success @Composable get() = LocalBrandPalette.current.success

    val gradientText @Composable get() = LocalBrandPalette.current.gradientText
    val glass @Composable get() = LocalBrandPalette.current.glass

    /** Dark-vs-light helper for colours authored per theme. */
    @Composable
    fun themed(dark: Color, light: Color): Color =
        if (LocalBrandPalette.current.isDark) dark else light

    /**
     * Label colour for a [tint]: returned unchanged in dark mode, adjusted
     * through [lightLabelOn] for readability in light mode.
     */
    @Composable
    fun onTint(tint: Color): Color =
        if (LocalBrandPalette.current.isDark) tint else lightLabelOn(tint)
}
