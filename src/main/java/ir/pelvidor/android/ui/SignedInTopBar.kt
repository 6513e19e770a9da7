/*
 * Builds the signed-in shell's top app bar from state captured at construction, so the composable
 * itself takes no arguments. The title reads the sessions, screen and open-session states, the
 * menu button uses the coroutine scope and drawer, and the actions row holds the new-chat action
 * followed by a notification bell. Tapping the bell switches the screen state to the notifications
 * screen and then calls open() on the container's notifications object. The bell's tint and unread
 * badge are read from state during composition, so they follow changes to the screen and
 * notifications states.
 */
package ir.pelvidor.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ir.pelvidor.android.R
import ir.pelvidor.android.data.AppContainer
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.chat.NotificationsState
import ir.pelvidor.chat.SessionsState

import kotlinx.coroutines.CoroutineScope

/**
 * The signed-in top app bar on a transparent container. It carries the
 * drawer toggle, a notification bell, and the new-chat action.
 */
internal class SignedInTopBar(
    private val sessions: SessionsState,
    private val screen: MutableState<Screen>,
    private val openSession: MutableState<String?>,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val startNewChat: () -> Unit,
    private val container: AppContainer,
    private val notifications: State<NotificationsState>,
) {
    /**
     * The opt-in is required because Material3 marks TopAppBar as experimental.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { SignedInShellTitle(sessions, screen, openSession) },
            navigationIcon = { SignedInShellMenuButton(scope, drawer) },
            actions = {
                NewChatAction(startNewChat)
                // Notification bell: opens the notifications screen and shows
                // an unread badge.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .size(44.dp)
                        .clickableIf(enabled = true) {
                            screen.value = Screen.NOTIFICATIONS
                            // This runs on every tap, even when the notifications screen is
                            // already showing, because the box's click is always enabled.
                            container.notifications.open()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The tint marks the bell as active: primary while the notifications screen is
                    // showing, and soft text otherwise.
                    Icon(
                        imageVector = Icons.Outlined.Notifications,
                        contentDescription = stringResource(R.string.notifications_title),
                        modifier = Modifier.size(26.dp),
                        tint = if (screen.value == Screen.NOTIFICATIONS) {
                            Brand.primary
                        } else {
                            Brand.textSoft
                        },
                    )
                    val unread = notifications.value.unread
                    // A count of zero or below draws no badge; for example, unread = 3 passes 3 to
                    // UnreadDot, pinned to the box's top-end corner.
                    if (unread > 0) {
                        UnreadDot(unread, Modifier.align(Alignment.TopEnd))
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                titleContentColor = Brand.text,
            ),
        )
    }
}
