package ir.pelvidor.android.data

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log

import androidx.core.content.edit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Resolves the choice to dark (`true`) or light; `SYSTEM` follows [systemDark].
 */
fun ThemeChoice.resolveDark(systemDark: Boolean): Boolean = when (this) {
    // SYSTEM is the only branch that reads [systemDark]; LIGHT and DARK ignore it.
    ThemeChoice.SYSTEM -> systemDark
    ThemeChoice.LIGHT -> false
    ThemeChoice.DARK -> true
}

/**
 * The app's color mode (system / light / dark), stored in the "ui" preferences, held in a
 * process-wide `StateFlow`, and mirrored to the platform application night mode on API 31+.
 */
object AppTheme {
    private const val PREFS = "ui"
    private const val KEY = "theme"
    private const val TAG = "ppf.theme"

    /**
     * Set at most once. The double check in `flow` means the first caller's context alone decides
     * which preferences are read.
     */
    @Volatile
    private var state: MutableStateFlow<ThemeChoice>? = null

    /** The stored choice as a `StateFlow`, loaded from SharedPreferences on first use. */
    fun choice(context: Context): StateFlow<ThemeChoice> = flow(context)

    /** Persist the user's choice, push it to the platform, and notify co-collectors. */
    fun set(context: Context, next: ThemeChoice) {
        // The flow value changes at once, while `apply()` writes to disk asynchronously.
        prefs(context).edit { putString(KEY, next.name) }
        flow(context).value = next
        applyToPlatform(context, next)
    }

    /** Re-applies the stored choice to the platform night mode (API 31+ only). */
    fun syncPlatform(context: Context) {
        // Skipped below API 31, where the app's choice is not pushed to the platform at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        applyToPlatform(context, flow(context).value)
    }

    /**
     * Whether content should render dark: the stored choice resolved against the system night mode.
     */
    fun isDark(context: Context): Boolean =
        flow(context).value.resolveDark(isSystemNight(context))

    /** Map the persisted string back to [ThemeChoice]; tolerant of unknown/null values. */
    internal fun parse(stored: String?): ThemeChoice =
        ThemeChoice.entries.firstOrNull { it.name == stored } ?: ThemeChoice.SYSTEM

    /** The platform night mode value [applyToPlatform] writes. */
    internal fun platformNightMode(choice: ThemeChoice): Int = when (choice) {
        ThemeChoice.SYSTEM -> UiModeManager.MODE_NIGHT_AUTO
        ThemeChoice.LIGHT -> UiModeManager.MODE_NIGHT_NO
        ThemeChoice.DARK -> UiModeManager.MODE_NIGHT_YES
    }

    private fun applyToPlatform(context: Context, choice: ThemeChoice) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // A throw from `setApplicationNightMode` is only logged. The stored choice and the flow
        // still keep the new value.
        runCatching {
            context.getSystemService(UiModeManager::class.java)
                ?.setApplicationNightMode(platformNightMode(choice))
        }.onFailure { Log.w(TAG, "setApplicationNightMode refused: ${it.message}") }
    }

    /**
     * `uiMode` packs the device type with the night bits, so it is masked before comparing.
     */
    private fun isSystemNight(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    private fun flow(context: Context): MutableStateFlow<ThemeChoice> =
        state ?: synchronized(this) {
            // The second null check inside the lock stops two racing first callers from creating
            // separate flows.
            state ?: MutableStateFlow(parse(prefs(context).getString(KEY, null))).also { state = it }
        }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
