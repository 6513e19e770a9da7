package ir.pelvidor.android.ui

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ir.pelvidor.android.data.AppContainer
import ir.pelvidor.android.data.ThemeChoice
import ir.pelvidor.android.ui.about.AboutScreen
import ir.pelvidor.android.ui.chat.ChatScreen
import ir.pelvidor.android.ui.notifications.NotificationsScreen
import ir.pelvidor.android.ui.subscription.SubscriptionScreen
import ir.pelvidor.android.ui.watches.WatchesScreen
import ir.pelvidor.chat.AuthState
import ir.pelvidor.chat.BillingState
import ir.pelvidor.chat.FirstRunPrompt
import ir.pelvidor.chat.NotificationsState
import ir.pelvidor.chat.WatchesState
import ir.pelvidor.wire.ChatLocale
import kotlinx.coroutines.CoroutineScope

/** The signed-in shell's screen switch: the chat, or the account screen picked in the drawer. */
@Composable
internal fun signedInShellContent(
    padding: PaddingValues,
    container: AppContainer,
    onOpenUrl: (String) -> Unit,
    locale: ChatLocale,
    onSetLocale: (ChatLocale) -> Unit,
    theme: ThemeChoice,
    onSetTheme: (ThemeChoice) -> Unit,
    auth: State<AuthState>,
    onContactSupport: () -> Unit,
    onPrivacy: () -> Unit,
    scope: CoroutineScope,
    openSession: MutableState<String?>,
    screen: MutableState<Screen>,
    watches: State<WatchesState>,
    notifications: State<NotificationsState>,
    billing: State<BillingState>,
    creating: MutableState<Boolean>,
    createFailed: MutableState<Boolean>,
    context: Context,
    laterThisRun: MutableState<Set<FirstRunPrompt>>,
) {
    val subscribe = { sku: String? -> auth.value.user?.id?.let { id -> if (sku != null) container.billing.subscribe(id, sku) else container.billing.subscribe(id) } }
    // The content lambda branches on active, the state being rendered. An exiting screen
    // therefore keeps its own content while the transition runs.
    AnimatedContent(
        targetState = screen.value,
        transitionSpec = {
            // Push forward into detail screens (Chat→detail slides from the
            // right); back-press (detail→Chat) reverses from the left.
            val back =
                initialState != Screen.CHAT && targetState == Screen.CHAT
            if (back) {
                (slideInHorizontally { -it / 4 } + fadeIn()) togetherWith
                    (slideOutHorizontally { it / 4 } + fadeOut())
            } else {
                (slideInHorizontally { it / 4 } + fadeIn()) togetherWith
                    (slideOutHorizontally { -it / 4 } + fadeOut())
            }
        },
        modifier = Modifier.fillMaxSize().padding(padding),
        label = "route",
    ) { active ->
        when (active) {
            Screen.CHAT -> ChatScreen(container, locale, openSession, scope, creating, createFailed, onOpenUrl, laterThisRun, watches)
            Screen.PROFILE -> ProfileScreen(
                auth.value, locale, onSetLocale, theme, onSetTheme,
                onSave = SignedInShellUpdateProfile(container.auth),
                onSignOut = SignedInShellSignOut(container.auth),
            )
            Screen.NOTIFICATIONS -> NotificationsScreen(notifications.value, onOpenUrl)
            Screen.WATCHES -> WatchesScreen(
                watches.value,
                onCancel = WatchCancel(container.watches),
                onOpenUrl = onOpenUrl,
                onPreview = SignedInShellPreviewWatch(container.watches)::invoke,
                onCreate = SignedInShellCreateWatch(container, locale)::invoke,
            )
            Screen.SUBSCRIPTION -> SubscriptionScreen(
                windows = auth.value.user?.credits,
                billing = billing.value,
                onSubscribe = { subscribe(null) },
                onRestorePurchase = SignedInShellRestoreBilling(container.billing),
                onAcknowledgeBilling = SignedInShellAcknowledgeBilling(container.billing),
                onBuyPass = { subscribe(it) },
                onApplyDiscount = DiscountApply(container.billing),
            )
            Screen.ABOUT -> AboutScreen(
                onContactSupport = onContactSupport,
                onPrivacy = onPrivacy,
                onCheckUpdate = UpdateCheckNow(container.updates),
                onGetUpdate = UpdateOpenPage(container.updates),
            )
        }
    }
}
