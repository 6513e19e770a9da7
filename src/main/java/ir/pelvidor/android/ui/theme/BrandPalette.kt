package ir.pelvidor.android.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * A fully resolved set of brand tokens for one appearance.
 */
data class BrandPalette(
    val isDark: Boolean,
    val surfaceTop: Color,
    val surfaceMid: Color,
    val surfaceBottom: Color,
    val auroraIndigo: Color,
    val auroraViolet: Color,
    val auroraDeep: Color,
    val accent: Color,
    val text: Color,
    val textSoft: Color,
    val textMuted: Color,
    val textFaint: Color,
    val hairline: Color,
    val hairlineSoft: Color,
    val glassFill: Color,
    val rowFill: Color,
    val danger: Color,
    val dangerFill: Color,
    val warning: Color,
    val success: Color,
    val gradientText: Brush,
    val glass: Brush,
)
