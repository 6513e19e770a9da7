/*
 * Builds the signed-in drawer sheet around the sessions list and turns each drawer action into
 * writes to the shared screen and open-session state. Every action except delete goes through one
 * remembered navigate lambda, which also closes the drawer. Callbacks are wrapped in remember, so
 * SessionsDrawer gets the same lambda instances until their keys change.
 */
package ir.pelvidor.android.ui

import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ir.pelvidor.android.data.AppContainer
import ir.pelvidor.android.ui.chat.SessionsDrawer
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.chat.SessionsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SignedInShellContent(
    screen: MutableState<Screen>,
    scope: CoroutineScope,
    drawer: DrawerState,
    sessions: SessionsState,
    openSession: MutableState<String?>,
    container: AppContainer,
) {
    ModalDrawerSheet(drawerContainerColor = Brand.surfaceTop) {
        // Switches to the given screen and closes the drawer.
        val navigate = remember(screen, scope, drawer) {
            { next: Screen ->
                screen.value = next
                // DrawerState.close suspends, so it is launched in the passed scope. The screen
                // switch above takes effect at once and does not wait for the closing animation.
                scope.launch { drawer.close() }
                // The explicit Unit makes the lambda a (Screen) -> Unit instead of returning the
                // launched Job.
                Unit
            }
        }
        SessionsDrawer(
            sessions = sessions,
            selectedId = openSession.value,
            onSelect = remember(openSession, navigate) {
                { id: String ->
                    openSession.value = id
                    // The id is set before navigating, so the chat screen and the title read the
                    // chosen session in the same update.
                    navigate(Screen.CHAT)
                }
            },
            onDelete = remember(container, openSession) {
                { id: String ->
                    container.sessions.delete(id)
                    // The conversation is closed and the selection cleared only when the deleted
                    // session is the open one. Deleting any other session, or deleting with no
                    // session open, leaves the current chat as it is.
                    if (openSession.value == id) {
                        container.closeConversation()
                        openSession.value = null
                    }
                }
            },
            onProfile = remember(navigate) { { navigate(Screen.PROFILE) } },
            onWatches = remember(container, navigate) {
                {
                    // The refresh starts before the watches screen is shown. The subscription
                    // action below follows the same order with billing.
                    container.watches.refresh()
                    navigate(Screen.WATCHES)
                }
            },
            onSubscription = remember(container, navigate) {
                {
                    container.billing.refresh()
                    navigate(Screen.SUBSCRIPTION)
                }
            },
            onAbout = remember(navigate) { { navigate(Screen.ABOUT) } },
            modifier = Modifier.systemBarsPadding(),
        )
    }
}
