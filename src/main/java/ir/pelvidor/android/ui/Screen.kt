/*
 * Enumerates the app's top-level destinations as a fixed set of constants.
 */
package ir.pelvidor.android.ui

/** Top-level destinations. */
internal enum class Screen {
    CHAT,
    PROFILE,
    NOTIFICATIONS,
    WATCHES,
    SUBSCRIPTION,
    ABOUT,
}
