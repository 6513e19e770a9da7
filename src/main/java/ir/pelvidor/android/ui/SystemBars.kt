/*
 * Sets up edge-to-edge drawing for an activity window. It makes both system bars transparent,
 * takes icon contrast from the app theme, and turns window insets into padding on the root view.
 * applyInsetPadding is the entry point and runs prepareTransparentBars first. The View overload of
 * applyIconAppearance lets code that holds only a view re-tint the icons after a theme switch.
 */
package ir.pelvidor.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import ir.pelvidor.android.data.AppTheme

/**
 * Edge-to-edge helpers: transparent system bars, icon appearance from the app theme, and
 * window insets applied as padding.
 */
object SystemBars {
    /**
     * Apply window insets as padding on [root] so edge-to-edge content clears the
     * status bar, navigation bar, display cutout and the keyboard. The insets are
     * consumed here.
     */
    fun applyInsetPadding(
        activity: Activity,
        root: View,
    ) {
        // Bars first, so the content is laid out edge-to-edge before it is padded.
        prepareTransparentBars(activity)
        // The listener runs on every insets dispatch, such as the keyboard showing or hiding or a
        // rotation, so the padding always tracks the current insets.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            // The bottom padding covers whichever is taller: the bars or the keyboard.
            val bars =
                insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout(),
                )
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The bottom takes the larger of the two: with a 48 px navigation bar and a 300 px
            // keyboard, the padding is 300, not 348.
            view.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, ime.bottom))

            // Returning CONSUMED keeps child views from receiving the same insets and padding a
            // second time.
            WindowInsetsCompat.CONSUMED
        }
        // A listener alone waits for the next dispatch; request one now (harmless if nothing pends).
        ViewCompat.requestApplyInsets(root)
    }

    /**
     * Lay the window out edge-to-edge with both bars transparent, then pin the icons to
     * the app theme.
     */
    fun prepareTransparentBars(activity: Activity) {
        val window = activity.window
        // With false, content draws behind the bars, so the app must handle insets itself, which
        // applyInsetPadding does.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        clearBarBackgrounds(window)
        applyIconAppearance(window, darkTheme = AppTheme.isDark(activity))
    }

    /**
     * Status/nav icon contrast from the APP theme's darkness: light bars for a light theme,
     * dark bars for a dark one.
     */
    fun applyIconAppearance(
        window: Window,
        darkTheme: Boolean,
    ) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // A light-appearance bar means dark icons, hence the negation: a light theme gets dark
        // icons.
        controller.isAppearanceLightStatusBars = !darkTheme
        controller.isAppearanceLightNavigationBars = !darkTheme
    }

    /** Same, for the window of the activity hosting [view], if there is one. */
    fun applyIconAppearance(
        view: View,
        darkTheme: Boolean,
    ) {
        // If findActivity returns null or the activity has no window, nothing is changed.
        view.context.findActivity()?.window?.let { applyIconAppearance(it, darkTheme) }
    }

    private fun clearBarBackgrounds(window: Window) {
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // Contrast enforcement exists only from API 29. If left on, the system may draw a scrim
        // behind the bars and undo their transparency.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
    }
}

/** The activity this context belongs to, through any context wrappers; null when there is none. */
fun Context.findActivity(): Activity? =
    generateSequence(this) { (it as? ContextWrapper)?.baseContext }.firstNotNullOfOrNull { it as? Activity }
