/*
 * Chooses the top-level screen from the authentication phase and wires each screen's callbacks to
 * the shared AppContainer. Sign-in, sign-up, reset and message dismissal go to container.auth,
 * while the funnel records when the auth screen appears. Settings, link handlers and the one-shot
 * alert tap and plan-open flags pass straight through to the signed-in shell.
 */
package ir.pelvidor.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ir.pelvidor.android.AlertTap
import ir.pelvidor.android.data.AppContainer
import ir.pelvidor.android.data.ThemeChoice
import ir.pelvidor.android.ui.auth.AuthScreen
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.chat.AppFunnelEvent
import ir.pelvidor.chat.AuthPhase
import ir.pelvidor.chat.AuthState
import ir.pelvidor.chat.SessionsState
import ir.pelvidor.wire.ChatLocale

/**
 * Shows a centered spinner while [AuthPhase.CHECKING], [AuthScreen] when signed out and
 * [SignedInShell] when signed in.
 */
@Composable
internal fun AppRootContent(
    auth: AuthState,
    sessions: SessionsState,
    container: AppContainer,
    resetRedirectUrl: String,
    onGoogleSignIn: () -> Unit,
    locale: ChatLocale,
    onSetLocale: (ChatLocale) -> Unit,
    theme: ThemeChoice,
    onSetTheme: (ThemeChoice) -> Unit,
    onOpenUrl: (String) -> Unit,
    onContactSupport: () -> Unit,
    onPrivacy: () -> Unit,
    alertTap: AlertTap?,
    onAlertTapHandled: () -> Unit,
    openPlan: Boolean,
    onOpenPlanHandled: () -> Unit,
) {
    // Recomposes whenever auth.phase changes, so moving between phases swaps the entire screen
    // rather than layering one screen over another.
    when (auth.phase) {
        AuthPhase.CHECKING -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = Brand.primary)
        }
        // The reset lambda adds resetRedirectUrl, so the auth screen only supplies an email;
        // systemBarsPadding and imePadding keep the form clear of the status and navigation bars
        // and lift it above the on-screen keyboard.
        AuthPhase.SIGNED_OUT -> AuthScreen(
            state = auth,
            onShown = { container.funnel.reach(AppFunnelEvent.AUTH_SHOWN) },
            onSignIn = container.auth::signIn,
            onSignUp = { name, email, password, phone ->
                container.auth.signUp(name, email, password, phone)
            },
            onRequestReset = { email -> container.auth.requestPasswordReset(email, resetRedirectUrl) },
            onGoogleSignIn = onGoogleSignIn,
            onDismissMessage = container.auth::dismissMessage,
            modifier = Modifier.systemBarsPadding().imePadding(),
        )
        // The alert tap and openPlan each arrive with a matching handled callback, letting the
        // shell report when it has consumed them; a null tap is passed on unchanged.
        AuthPhase.SIGNED_IN -> SignedInShell(
            container = container,
            sessions = sessions,
            locale = locale,
            onSetLocale = onSetLocale,
            theme = theme,
            onSetTheme = onSetTheme,
            onOpenUrl = onOpenUrl,
            onContactSupport = onContactSupport,
            onPrivacy = onPrivacy,
            tap = alertTap,
            onAlertTapHandled = onAlertTapHandled,
            openPlan = openPlan,
            onOpenPlanHandled = onOpenPlanHandled,
        )
    }
}
