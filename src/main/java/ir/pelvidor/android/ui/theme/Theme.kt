/*
 * Builds the app's visual theme: two fixed brand palettes, Material color schemes derived from
 * them, and a typography that swaps in the bundled font. PelvidorTheme reads the user's appearance
 * choice through isAppInDarkTheme. It then provides the matching palette through LocalBrandPalette
 * and the matching scheme through MaterialTheme, and keeps the system bar icons in step.
 * AuroraBackground must sit inside PelvidorTheme, because it reads the active palette to paint its
 * gradient and glows.
 */
package ir.pelvidor.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import ir.pelvidor.android.data.AppTheme
import ir.pelvidor.android.data.resolveDark
import ir.pelvidor.android.ui.SystemBars

/**
 * Arguments are positional, so their order must match the BrandPalette constructor; each literal
 * is ARGB, with the top byte as alpha (0x52 is roughly 32% opacity).
 */
val DarkPalette = BrandPalette(
    true,
    Color(0xFF0B0A17),
    Color(0xFF0A0915),
    Color(0xFF050410),
    Color(0x526366F1),
    Color(0x47A855F7),
    Color(0x734C1D95),
    Color(0xFFA5B4FC),
    Color(0xFFF4F4F5),
    Color(0xFFE4E4E7),
    Color(0xFFA1A1AA),
    Color(0xFF71717A),
    Color(0x14FFFFFF),
    Color(0x0FFFFFFF),
    Color(0x08FFFFFF),
    Color(0x05FFFFFF),
    Color(0xFFFDA4AF),
    Color(0x26F43F5E),
    Color(0xFFFCD34D),
    Color(0xFF6EE7B7),
    Brush.linearGradient(
        colors = listOf(Color(0xFFE0E7FF), Color(0xFFC4B5FD), Color(0xFFA78BFA)),
        start = Offset.Zero,
        end = Offset.Infinite
    ),
    Brush.verticalGradient(
        colors = listOf(Color(0x0FFFFFFF), Color(0x05FFFFFF))
    )
)

/**
 * The same slots as DarkPalette, in the same order.
 */
val LightPalette = BrandPalette(
    false,
    Color(0xFFFBFAFF),
    Color(0xFFF8F7FE),
    Color(0xFFF3F1FC),
    Color(0x246366F1),
    Color(0x1FA855F7),
    Color(0x1F8B5CF6),
    Color(0xFF4338CA),
    Color(0xFF18181B),
    Color(0xFF27272A),
    Color(0xFF52525B),
    Color(0xFF63636C),
    Color(0x1409090B),
    Color(0x0F09090B),
    Color(0xB3FFFFFF),
    Color(0x0509090B),
    Color(0xFFBE123C),
    Color(0x1FF43F5E),
    Color(0xFFB45309),
    Color(0xFF047857),
    Brush.linearGradient(
        colors = listOf(Color(0xFF4338CA), Color(0xFF6D28D9), Color(0xFF9333EA)),
        start = Offset.Zero,
        end = Offset.Infinite
    ),
    Brush.verticalGradient(
        colors = listOf(Color(0xD9FFFFFF), Color(0xA3FFFFFF))
    )
)

/** A darker variant of [tint] (each channel scaled to 80%), for labels on light panels. */
fun lightLabelOn(tint: Color): Color =
    tint.copy(red = tint.red * 0.8f, green = tint.green * 0.8f, blue = tint.blue * 0.8f)

/** The active palette, provided by [PelvidorTheme]. */
val LocalBrandPalette = staticCompositionLocalOf { DarkPalette }

// Bundled Persian font; line heights are stretched by 15% for Persian text.
internal val vazirmatn = FontFamily(
    Font(ir.pelvidor.android.R.font.vazirmatn_regular, FontWeight.Normal),
    Font(ir.pelvidor.android.R.font.vazirmatn_bold, FontWeight.Bold)
)

/**
 * An unspecified line height is passed through unchanged. Otherwise bodyLarge's 24.sp becomes
 * 27.6.sp, while fontSize is kept as is.
 */
private fun TextStyle.brandFont() = copy(
    fontFamily = vazirmatn,
    lineHeight = if (lineHeight.isUnspecified) lineHeight else (lineHeight.value * 1.15f).sp,
)

/**
 * Starts from the Material defaults and rebuilds all fifteen styles. A style left out here would
 * keep the default font.
 */
private val AppTypography: Typography = Typography().let { base ->
    Typography(
        displayLarge = base.displayLarge.brandFont(),
        displayMedium = base.displayMedium.brandFont(),
        displaySmall = base.displaySmall.brandFont(),
        headlineLarge = base.headlineLarge.brandFont(),
        headlineMedium = base.headlineMedium.brandFont(),
        headlineSmall = base.headlineSmall.brandFont(),
        titleLarge = base.titleLarge.brandFont(),
        titleMedium = base.titleMedium.brandFont(),
        titleSmall = base.titleSmall.brandFont(),
        bodyLarge = base.bodyLarge.brandFont(),
        bodyMedium = base.bodyMedium.brandFont(),
        bodySmall = base.bodySmall.brandFont(),
        labelLarge = base.labelLarge.brandFont(),
        labelMedium = base.labelMedium.brandFont(),
        labelSmall = base.labelSmall.brandFont(),
    )
}

/**
 * Maps palette fields onto Material roles so stock components match the brand surfaces; any role
 * not set keeps the Material default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Brand.primary,
    onPrimary = Color.White,
    secondary = Brand.primaryMid,
    background = DarkPalette.surfaceBottom,
    onBackground = DarkPalette.text,
    surface = DarkPalette.surfaceTop,
    onSurface = DarkPalette.text,
    surfaceVariant = DarkPalette.glassFill,
    onSurfaceVariant = DarkPalette.textMuted,
    error = DarkPalette.danger,
    outline = DarkPalette.hairline,
)

/**
 * Mirrors DarkColorScheme using the light palette.
 */
private val LightColorScheme = lightColorScheme(
    primary = Brand.primary,
    onPrimary = Color.White,
    secondary = Brand.primaryMid,
    background = LightPalette.surfaceBottom,
    onBackground = LightPalette.text,
    surface = LightPalette.surfaceTop,
    onSurface = LightPalette.text,
    surfaceVariant = LightPalette.glassFill,
    onSurfaceVariant = LightPalette.textMuted,
    error = LightPalette.danger,
    outline = LightPalette.hairline,
)

/** Whether the app renders its dark appearance right now, per the user's theme preference. */
@Composable
fun isAppInDarkTheme(): Boolean {
    val context = LocalContext.current
    // collectAsState recomposes callers whenever the stored preference emits a new choice.
    val choice by AppTheme.choice(context).collectAsState()
    // The system's dark flag is passed in so the resolved choice can fall back to following the
    // device setting.
    return choice.resolveDark(isSystemInDarkTheme())
}

/**
 * Provides the brand palette and the Material colors and typography for the
 * chosen appearance.
 */
@Composable
fun PelvidorTheme(
    darkTheme: Boolean = isAppInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The system bar icons follow the appearance choice.
    val view = LocalView.current
    // In a layout preview isInEditMode is true, so the bar update is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the icons are reapplied whenever
        // darkTheme changes.
        SideEffect {
            SystemBars.applyIconAppearance(view, darkTheme)
        }
    }

    // Because this is a static local, swapping palettes recomposes the whole content subtree. Code
    // read outside this provider gets the DarkPalette default.
    CompositionLocalProvider(
        LocalBrandPalette provides if (darkTheme) DarkPalette else LightPalette
    ) {
        // Content is nested inside both providers, so it sees the brand palette and the Material
        // theme together.
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
            typography = AppTypography,
            content = content
        )
    }
}

/**
 * Backdrop of layered aurora glows over a vertical surface gradient taken
 * from the active palette.
 */
@Composable
fun AuroraBackground(content: @Composable () -> Unit) {
    // The palette is read during composition and captured by the draw lambda, so a theme switch
    // recomposes the Box and produces a new lambda.
    val palette = LocalBrandPalette.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind {
                // The base fill blends from surfaceTop to surfaceMid at 60% of the height, then on
                // to surfaceBottom.
                drawRect(
                    brush = Brush.verticalGradient(
                        0.0f to palette.surfaceTop,
                        0.6f to palette.surfaceMid,
                        1.0f to palette.surfaceBottom
                    )
                )
                // The glows are painted in order over the base gradient. On a 1080×2400 canvas
                // this one is centred at (129.6, 0) with radius 648.
                glow(palette.auroraIndigo, 0.12f, 0.0f, 0.6f)
                glow(palette.auroraViolet, 1.0f, 0.0f, 0.5f)
                // Centred at y = 2640, below the bottom edge, with radius 756, so only the upper
                // part of the glow shows.
                glow(palette.auroraDeep, 0.5f, 1.1f, 0.7f)
            }
    ) {
        // Content is drawn above everything painted in drawBehind.
        content()
    }
}

// A radial glow centred at a fraction of the canvas size, with a radius relative to its width.
private fun DrawScope.glow(color: Color, x: Float, y: Float, radius: Float) {
    // The rectangle covers the whole canvas, but the gradient ends in transparent, so only the
    // disc is visible. Since the radius comes from the width alone, the glow stays round on tall
    // screens.
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(color, Color.Transparent),
            center = Offset(size.width * x, size.height * y),
            radius = size.width * radius
        )
    )
}
