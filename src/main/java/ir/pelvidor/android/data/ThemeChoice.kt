package ir.pelvidor.android.data

/**
 * The user-selected color mode. `SYSTEM` follows the OS setting; `LIGHT` and `DARK` pin the app's
 * theme regardless of the OS. See [AppTheme][ir.pelvidor.android.data.AppTheme].
 */
enum class ThemeChoice { SYSTEM, LIGHT, DARK }
