@file:JvmName("AppThemeKt")

package ir.pelvidor.android.data

/**
 * Resolves the choice to dark (`true`) or light; `SYSTEM` follows [systemDark].
 */
fun ThemeChoice.resolveDark(systemDark: Boolean): Boolean = when (this) {
    // SYSTEM is the only branch that reads [systemDark]; LIGHT and DARK ignore it.
    ThemeChoice.SYSTEM -> systemDark
    ThemeChoice.LIGHT -> false
    ThemeChoice.DARK -> true
}
