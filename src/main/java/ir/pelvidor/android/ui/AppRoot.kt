/*
 * Chooses what the app shows from the auth phase held in the container: a spinner while checking,
 * the login screen when signed out, and a drawer-based shell when signed in. Auth and session
 * flows are collected as Compose state, and each phase change runs side effects that load or drop
 * per-user data in the container's notification, billing and watch stores. Inside the shell, the
 * screen enum and the open-session id are the shared navigation state. Drawer callbacks, top-bar
 * actions, alert taps, plan requests and the back handler all write that state, and an animated
 * switch renders the matching screen. Every resume reloads the stores and may raise an update
 * dialog. One-shot requests from the caller (an alert tap, an open-plan flag) are acknowledged
 * through their handled callbacks once applied.
 */
package ir.pelvidor.android.ui

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ir.pelvidor.android.AlertTap
import ir.pelvidor.android.R
import ir.pelvidor.android.data.AppContainer
import ir.pelvidor.android.data.ThemeChoice
import ir.pelvidor.android.store.StoreIntegration
import ir.pelvidor.android.ui.theme.AuroraBackground
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.android.update.UpdateManifest
import ir.pelvidor.chat.AppFunnelEvent
import ir.pelvidor.chat.AuthPhase
import ir.pelvidor.chat.FirstRunPrompt
import ir.pelvidor.chat.SessionsState
import ir.pelvidor.wire.ChatLocale
import kotlinx.coroutines.launch

/** Top-level shell: gates between the auth flow and the signed-in chat. */
@Composable
fun AppRoot(
    container: AppContainer,
    locale: ChatLocale,
    onSetLocale: (ChatLocale) -> Unit,
    theme: ThemeChoice,
    onSetTheme: (ThemeChoice) -> Unit,
    onOpenUrl: (String) -> Unit,
    onContactSupport: () -> Unit,
    onPrivacy: () -> Unit,
    onGoogleSignIn: () -> Unit,
    resetRedirectUrl: String,
    tap: AlertTap? = null,
    onAlertTapHandled: () -> Unit = {},
    openPlan: Boolean = false,
    onOpenPlanHandled: () -> Unit = {},
) {
    // Collected as state, so each new auth phase recomposes the root and re-keys the phase effect
    // below.
    val auth by container.auth.state.collectAsState()
    val sessions by container.sessions.state.collectAsState()

    // Keyed on Unit, so the auth refresh runs once when AppRoot enters composition rather than on
    // every recomposition.
    LaunchedEffect(Unit) { container.auth.refresh() }

    // Re-runs on every phase change, and a run still in progress is cancelled when the key
    // changes. Entering SIGNED_IN records the funnel step and loads the per-user stores. Entering
    // SIGNED_OUT clears them, so data loaded for one account is not left in the stores after
    // sign-out.
    LaunchedEffect(auth.phase) {
        when (auth.phase) {
            AuthPhase.SIGNED_IN -> {
                // Recorded on every transition into SIGNED_IN, including a later sign-in within
                // the same composition.
                container.funnel.reach(AppFunnelEvent.SIGNED_IN)
                container.sessions.refresh()
                container.notifications.refreshUnread()
                container.billing.refresh()
                container.watches.refresh()
            }
            AuthPhase.SIGNED_OUT -> {
                // Drop per-user state when leaving the signed-in shell.
                container.closeConversation()
                container.notifications.clear()
                container.billing.clear()
                container.watches.clear()
            }
            // A re-check leaves the stores untouched, so it neither clears nor reloads data.
            AuthPhase.CHECKING -> Unit
        }
    }

    AuroraBackground {
        // Reads the same phase as the effect above, so the visible branch and the loaded or
        // cleared stores change together.
        AppRootContent(
            auth = auth,
            sessions = sessions,
            container = container,
            resetRedirectUrl = resetRedirectUrl,
            onGoogleSignIn = onGoogleSignIn,
            locale = locale,
            onSetLocale = onSetLocale,
            theme = theme,
            onSetTheme = onSetTheme,
            onOpenUrl = onOpenUrl,
            onContactSupport = onContactSupport,
            onPrivacy = onPrivacy,
            alertTap = tap,
            onAlertTapHandled = onAlertTapHandled,
            openPlan = openPlan,
            onOpenPlanHandled = onOpenPlanHandled,
        )
    }
}

/** The signed-in app: the navigation drawer hosting the active screen. */
@Composable
internal fun SignedInShell(
    container: AppContainer,
    sessions: SessionsState,
    locale: ChatLocale,
    onSetLocale: (ChatLocale) -> Unit,
    theme: ThemeChoice,
    onSetTheme: (ThemeChoice) -> Unit,
    onOpenUrl: (String) -> Unit,
    onContactSupport: () -> Unit,
    onPrivacy: () -> Unit,
    tap: AlertTap?,
    onAlertTapHandled: () -> Unit,
    openPlan: Boolean,
    onOpenPlanHandled: () -> Unit,
) {
    // The shell collects auth itself for the account screens.
    val auth = container.auth.state.collectAsState()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    // Tied to the shell's composition, so drawer animations and update checks launched here are
    // cancelled when the shell leaves.
    val scope = rememberCoroutineScope()

    // On resume, refresh first-run flags, the unread count, billing, auth and
    // watches, then look for a newer APK to offer.
    val lifecycleOwner = LocalLifecycleOwner.current
    // A newer APK was found on resume → offer the update gently (never forced).
    val updateManifest = remember {
        // Null means no dialog is shown. The resume check sets it, and both dialog buttons reset
        // it.
        mutableStateOf<UpdateManifest?>(null)
    }
    // Keyed on the lifecycle owner, so the observer is swapped if the owner changes and removed in
    // onDispose. An observer added to an already-resumed lifecycle receives ON_RESUME straight
    // away, so this refresh also runs once right after the shell appears.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    container.firstRun.refresh()
                    container.notifications.refreshUnread()
                    container.billing.refresh()
                    container.auth.refresh()
                    container.watches.refresh()
                    // The pending prompt is gated per interval and per version, so a resume
                    // right after another asks nothing.
                    scope.launch { observePendingUpdatePrompt(container, updateManifest) }
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    // Conversation currently open in the chat screen, if any.
    val openSessionId = rememberSaveable { mutableStateOf<String?>(null) }
    // Active full-screen destination (chat vs an account/settings screen).
    val screen = rememberSaveable { mutableStateOf(Screen.CHAT) }
    // Stores are collected once here and their snapshots passed down, so screens recompose when
    // the stores emit.
    val notifications = container.notifications.state.collectAsState()
    val watchesState = container.watches.state.collectAsState()
    val billing = container.billing.state.collectAsState()
    val creating = remember { mutableStateOf(false) }
    val createFailed = remember { mutableStateOf(false) }
    val laterThisRun = remember { mutableStateOf(emptySet<FirstRunPrompt>()) }

    // Resets both navigation variables and closes the container's conversation, so chat returns to
    // the new-chat home instead of the last session.
    val goHome: () -> Unit = {
        openSessionId.value = null
        screen.value = Screen.CHAT
        container.closeConversation()
    }

    // Only profile and subscription trigger an auth refresh on entry; switching to any other
    // screen does not.
    LaunchedEffect(screen.value) {
        if (screen.value == Screen.PROFILE || screen.value == Screen.SUBSCRIPTION) {
            container.auth.refresh()
        }
    }

    // Opened from an alert: show its watch results, or the notification list
    // when the alert names no watch.
    LaunchedEffect(tap) {
        // A null tap does nothing. The effect re-runs only when the tap value changes, so the
        // caller clears it through onAlertTapHandled before the same alert can be handled again.
        if (tap != null) {
            // close suspends until the drawer animation ends, so the screen switch below happens
            // after the drawer has shut.
            drawerState.close()
            // A tap whose watchId is set refreshes watches and opens WATCHES; for example, a tap
            // with a null watchId opens NOTIFICATIONS and marks the list as opened.
            if (tap.watchId != null) {
                container.watches.refresh()
                screen.value = Screen.WATCHES
            } else {
                screen.value = Screen.NOTIFICATIONS
                container.notifications.open()
            }
            onAlertTapHandled()
        }
    }
    // Asked to open the plan screen: refresh billing and show it.
    LaunchedEffect(openPlan) {
        // Same one-shot pattern as the tap: the effect acts only on true, and the caller is
        // expected to reset the flag through onOpenPlanHandled.
        if (openPlan) {
            drawerState.close()
            container.billing.refresh()
            screen.value = Screen.SUBSCRIPTION
            onOpenPlanHandled()
        }
    }

    // Back contract: (1) close an open drawer; (2) from an account screen go back
    // to chat; (3) from an open conversation go back to the new-chat home; (4)
    // home → confirm exit (double-tap back within 2s).
    val context = LocalContext.current
    // Resolved during composition because stringResource cannot be called from inside the back
    // lambda.
    val exitConfirm = stringResource(R.string.nav_exit_confirm)
    // Zero means no pending first press. It is held with remember, not rememberSaveable, so it is
    // kept only while the shell stays composed.
    var lastBackAt by remember { mutableLongStateOf(0L) }
    // Always enabled, so system back never reaches default handling while the shell is shown; the
    // activity finishes only through the double-press branch.
    BackHandler(enabled = true) {
        when {
            drawerState.isOpen -> scope.launch { drawerState.close() }
            screen.value != Screen.CHAT -> screen.value = Screen.CHAT
            openSessionId.value != null -> {
                openSessionId.value = null
                container.closeConversation()
            }
            else -> {
                // Example: a first press at 10000 ms stores 10000 and shows the toast. A second
                // press at 11500 gives 1500 ≤ 2000, so the activity finishes. A second press at
                // 12500 gives 2500 instead, so the toast shows again and the timestamp becomes
                // 12500. The lastBackAt > 0 check keeps the initial zero from counting as an
                // earlier press.
                if (lastBackAt > 0L && SystemClock.elapsedRealtime() - lastBackAt <= EXIT_CONFIRM_WINDOW_MS) {
                    // If no activity is found, the safe call does nothing and the app stays open.
                    context.findActivity()?.finish()
                } else {
                    lastBackAt = SystemClock.elapsedRealtime()
                    Toast.makeText(context, exitConfirm, Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    // Drawer actions close the drawer in the background and change the screen immediately, without
    // waiting for the close animation.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = { SignedInShellContent(screen, scope, drawerState, sessions, openSessionId, container) },
    ) {
        SignedInShellScaffold(
            sessions, screen, openSessionId, scope, drawerState, goHome, container, notifications, onOpenUrl,
            locale, onSetLocale, theme, onSetTheme, auth, onContactSupport, onPrivacy, watchesState, billing,
            creating, createFailed, context, laterThisRun,
        )()
    }

    // New APK found on resume → dismissable update dialog.
    updateManifest.value?.let { m ->
        LaunchedEffect(m) { container.updates.markTold(m) }
        // markTold runs once per distinct manifest while the dialog is composed. Both buttons
        // clear updateManifest, which removes the dialog, and download also opens the update page.
        UpdateAvailableDialog(
            newVersion = m.versionName,
            onGetUpdate = {
                updateManifest.value = null
                container.updates.openUpdatePage()
            },
            onDismiss = { updateManifest.value = null },
        )
    }
}

/** Circular, roomy new-chat affordance with a 44dp hit area. */
@Composable
internal fun NewChatAction(onClick: () -> Unit) {
    // The 44 dp outer circle is clipped before the click modifier, so the touch feedback is round;
    // the padding sits outside the hit area.
    Box(
        modifier =
            Modifier
                .padding(start = 4.dp)
                .size(44.dp)
                .clip(CircleShape)
                .clickableIf(true, onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier =
                Modifier
                    .size(34.dp)
                    .background(Brand.primary.copy(alpha = 0.16f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                BrandIcons.composeNote,
                contentDescription = stringResource(R.string.chat_new),
                modifier = Modifier.size(20.dp),
                tint = Brand.primary,
            )
        }
    }
}

/** Brand-colored badge carrying the unread count (9+ past nine). */
@Composable
internal fun UnreadDot(
    count: Int,
    modifier: Modifier = Modifier,
) {
    // Counts above BADGE_MAX get a larger 20 dp badge showing "9+". For example, 12 shows "9+",
    // while 7 shows a 16 dp badge with 7 formatted by the remembered number format.
    Box(
        modifier =
            modifier
                .size(if (count > BADGE_MAX) 20.dp else 16.dp)
                .background(Brand.primary, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (count > BADGE_MAX) "9+" else count.formatBadge(),
            color = Color.White,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * A composable extension, because rememberNumberFormat must be called during composition.
 */
@Composable
private fun Int.formatBadge(): String = rememberNumberFormat().format(this)

/**
 * The badge shows an exact count up to and including this value.
 */
private const val BADGE_MAX = 9
/**
 * The largest gap, in elapsedRealtime milliseconds, between two back presses that still counts as
 * a confirmed exit.
 */
private const val EXIT_CONFIRM_WINDOW_MS = 2000L

/**
 * The store's rate intent, flagged to start a new task — null when there is no
 * such intent or the store app it targets isn't installed.
 */
internal fun Context.rateIntentOrNull(): Intent? {
    // Returns null both when the store gives no intent and when that intent names no target
    // package.
    val intent = StoreIntegration.rateIntent(packageName) ?: return null
    val marketPackage = intent.`package` ?: return null
    val installed =
        runCatching { packageManager.getApplicationInfo(marketPackage, 0) }.isSuccess
    // The new-task flag lets the intent be started from a non-activity context.
    return if (installed) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) else null
}
