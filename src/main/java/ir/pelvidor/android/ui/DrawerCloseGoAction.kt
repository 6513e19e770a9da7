package ir.pelvidor.android.ui

import androidx.compose.material3.DrawerState

/**
 * Closes the shell [DrawerState] when navigating from the drawer.
 */
internal suspend fun drawerCloseGoAction(drawer: DrawerState) {
    // Returns only once closed, so later steps in this coroutine see it shut.
    drawer.close()
}
