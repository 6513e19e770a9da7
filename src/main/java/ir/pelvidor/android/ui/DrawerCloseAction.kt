package ir.pelvidor.android.ui

import androidx.compose.material3.DrawerState

/**
 * Closes the signed-in shell [DrawerState].
 */
internal suspend fun drawerCloseAction(drawer: DrawerState) {
    // Suspends until the close animation ends. Cancellation stops it partway.
    drawer.close()
}
