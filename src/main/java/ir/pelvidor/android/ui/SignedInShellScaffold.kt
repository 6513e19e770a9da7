/*
 * Draws the signed-in app shell from a bundle of state holders and callbacks given at
 * construction. Calling the instance builds a Material 3 Scaffold whose top bar comes from
 * SignedInTopBar and whose body comes from signedInShellContent. The same screen, openSession,
 * scope and notifications objects go to both, so the bar and the body share one state.
 */
package ir.pelvidor.android.ui

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import ir.pelvidor.android.data.AppContainer
import ir.pelvidor.android.data.ThemeChoice
import ir.pelvidor.chat.AuthState
import ir.pelvidor.chat.BillingState
import ir.pelvidor.chat.FirstRunPrompt
import ir.pelvidor.chat.NotificationsState
import ir.pelvidor.chat.SessionsState
import ir.pelvidor.chat.WatchesState
import ir.pelvidor.wire.ChatLocale
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState and State fields are held by reference, not copied, so any change made through
 * them reaches the caller and every other holder of the same state.
 */
internal class SignedInShellScaffold(
    val sessions: SessionsState,
    val screen: MutableState<Screen>,
    val openSession: MutableState<String?>,
    val scope: CoroutineScope,
    val drawer: DrawerState,
    val startNewChat: () -> Unit,
    val container: AppContainer,
    val notifications: State<NotificationsState>,
    val onOpenUrl: (String) -> Unit,
    val locale: ChatLocale,
    val onSetLocale: (ChatLocale) -> Unit,
    val theme: ThemeChoice,
    val onSetTheme: (ThemeChoice) -> Unit,
    val auth: State<AuthState>,
    val onContactSupport: () -> Unit,
    val onPrivacy: () -> Unit,
    val watches: State<WatchesState>,
    val billing: State<BillingState>,
    val creating: MutableState<Boolean>,
    val createFailed: MutableState<Boolean>,
    val context: Context,
    val laterThisRun: MutableState<Set<FirstRunPrompt>>,
) {
    /**
     * As an operator, this lets a caller draw the shell with SignedInShellScaffold(...)(). It must
     * run inside a composition.
     */
    @Composable operator fun invoke() {
        // The transparent container color lets whatever is drawn behind the Scaffold show through.
        // The padding the Scaffold reports for its top bar is passed on to the body.
        Scaffold(
            containerColor = Color.Transparent,
            topBar = { SignedInTopBar(sessions, screen, openSession, scope, drawer, startNewChat, container, notifications)() },
        ) { padding ->
            signedInShellContent(
                padding = padding,
                container = container,
                onOpenUrl = onOpenUrl,
                locale = locale,
                onSetLocale = onSetLocale,
                theme = theme,
                onSetTheme = onSetTheme,
                auth = auth,
                onContactSupport = onContactSupport,
                onPrivacy = onPrivacy,
                scope = scope,
                openSession = openSession,
                screen = screen,
                watches = watches,
                notifications = notifications,
                billing = billing,
                creating = creating,
                createFailed = createFailed,
                context = context,
                laterThisRun = laterThisRun,
            )
        }
    }
}
