package ir.pelvidor.chat

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the session state and runs the auth calls that change it.
 */
internal class AuthStore(
    private val auth: AuthApi,
    private val users: UsersApi,
    private val cookies: SessionCookies,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /** Number of sign-in attempts still running; while any are, [refresh] does nothing. */
    private var attemptsInFlight = 0

    /**
     * Decides signed-in vs signed-out for whatever [SessionCookies] already has,
     * by asking the server rather than trusting the cookie's presence.
     *
     * Only a server [ApiException.unauthorized] clears the stored cookie. A
     * network failure keeps it and lands on the app in an offline state instead.
     */
    fun refresh() {
        scope.launch {
            // A running sign-in attempt decides the state itself.
            if (attemptsInFlight > 0) return@launch
            // Read before the call, so the catch branches judge by whether a session existed when
            // the check began, not after a clear.
            val checked = cookies.header()
            val hasCookie = checked != null
            // A sign-in or sign-out that changed the stored session meanwhile has decided the
            // state itself, so the answer about the old one is dropped.
            fun superseded() = cookies.header() != checked
            try {
                val user = users.me()
                if (superseded()) return@launch
                _state.update { it.copy(phase = AuthPhase.SIGNED_IN, user = user, offline = false) }
            } catch (e: ApiException) {
                if (superseded()) return@launch
                // The cookie is cleared before the state changes, so anyone reacting to SIGNED_OUT
                // no longer finds the stale cookie.
                if (e.unauthorized) cookies.clear()
                _state.update {
                    if (e.unauthorized) {
                        AuthState(phase = AuthPhase.SIGNED_OUT)
                    } else {
                        // Other server errors keep the current phase when a cookie is stored; a
                        // still-undecided check shows the app offline, as no network does.
                        it.copy(
                            phase = when {
                                !hasCookie -> AuthPhase.SIGNED_OUT
                                it.phase == AuthPhase.CHECKING -> AuthPhase.SIGNED_IN
                                else -> it.phase
                            },
                            offline = true,
                        )
                    }
                }
            } catch (_: IOException) {
                if (superseded()) return@launch
                _state.update {
                    it.copy(
                        // No network proves nothing about the cookie. Show the app offline for a
                        // stored session; otherwise a first-run user must see the sign-in screen.
                        phase = if (hasCookie) AuthPhase.SIGNED_IN else AuthPhase.SIGNED_OUT,
                        offline = true,
                    )
                }
            }
        }
    }

    /**
     * Only the email is trimmed. Surrounding whitespace in the password is passed as typed.
     */
    fun signIn(email: String, password: String) = attempt { auth.signIn(email.trim(), password) }

    fun signUp(name: String, email: String, password: String, phoneNumber: String?) =
        attempt { auth.signUp(name.trim(), email.trim(), password, phoneNumber?.trim()) }

    fun signInWithGoogle(idToken: String, nonce: String?) =
        attempt { auth.signInWithGoogle(idToken, nonce) }

    /** Redeems the one-time token handed back at the end of the Google sign-in flow. */
    fun completeGoogleHandoff(token: String) = attempt { auth.redeemOneTimeToken(token) }

    /**
     * Records that Google sign-in failed before any server call; leaves
     * [AuthState.message] untouched.
     */
    fun googleSignInFailed() = _state.update {
        it.copy(phase = decided(it.phase), busy = false, googleFailed = true)
    }

    /** Asks the server to email a password reset link pointing at [redirectTo]. */
    fun requestPasswordReset(email: String, redirectTo: String) {
        scope.launch {
            _state.update { it.copy(busy = true, message = null, notice = null, failure = null) }
            val result = try {
                auth.requestPasswordReset(email.trim(), redirectTo)
                // Holding the throwable as a value lets one update cover success, API error and
                // any other failure.
                null
            } catch (e: Throwable) { e }
            val api = result as? ApiException
            _state.update {
                it.copy(
                    busy = false,
                    message = api?.message,
                    notice = if (result == null) AuthNotice.RESET_EMAIL_SENT else null,
                    offline = result is IOException && api == null,
                    failure = api?.let { api -> AuthFailure.classify(api.status, api.code) },
                )
            }
        }
    }

    /** Clears the cookie whatever the network did — a failed sign-out is still
        a sign-out from this device's point of view. */
    fun signOut() {
        scope.launch {
            _state.update { it.copy(busy = true) }
            runCatching { auth.signOut() }
            cookies.clear()
            _state.value = AuthState(phase = AuthPhase.SIGNED_OUT)
        }
    }

    /**
     * Saves the profile and caches the returned user. An unauthorized failure
     * ends the session via [signedOut].
     */
    fun updateProfile(name: String, phoneNumber: String?) {
        scope.launch {
            _state.update { it.copy(busy = true, message = null, notice = null) }
            try {
                val updated = users.updateProfile(name.trim(), phoneNumber)
                _state.update { it.copy(user = updated, busy = false, notice = AuthNotice.PROFILE_SAVED, offline = false) }
            } catch (e: Throwable) {
                val api = e as? ApiException
                _state.update { it.copy(busy = false, message = api?.message, offline = e is IOException && api == null) }
                // signedOut replaces the whole state, so the message just set does not survive an
                // unauthorized failure.
                if (api != null && api.unauthorized) {
                    signedOut()
                }
            }
        }
    }

    fun dismissMessage() = _state.update {
        // busy and offline are left as they are.
        it.copy(message = null, notice = null, googleFailed = false, failure = null)
    }

    /** Clears the stored session and resets the state to signed out. */
    fun signedOut() {
        cookies.clear()
        _state.value = AuthState(phase = AuthPhase.SIGNED_OUT)
    }

    private fun attempt(call: suspend () -> Unit) {
        scope.launch {
            // A counter rather than a flag, so overlapping attempts keep refresh suppressed until
            // the last one ends. The decrement sits in finally, so it runs on any exception or
            // cancellation.
            attemptsInFlight += 1
            _state.update {
                it.copy(busy = true, message = null, notice = null, googleFailed = false, failure = null)
            }
            try {
                call()
                // The call's own result is ignored. The user comes from users.me(), so success
                // requires that the new session actually works.
                val user = users.me()
                // Assigned rather than copied, so offline, googleFailed and any message left over
                // from earlier failures are dropped.
                _state.value = AuthState(phase = AuthPhase.SIGNED_IN, user = user)
            } catch (e: ApiException) {
                _state.update {
                    it.copy(
                        phase = decided(it.phase),
                        busy = false,
                        message = e.message,
                        failure = AuthFailure.classify(e.status, e.code),
                    )
                }
            } catch (_: IOException) {
                _state.update { it.copy(phase = decided(it.phase), busy = false, offline = true) }
            } finally {
                attemptsInFlight -= 1
            }
        }
    }

    /** Resolves a still-undecided [AuthPhase.CHECKING] to signed out; keeps any other phase. */
    private fun decided(phase: AuthPhase) =
        if (phase == AuthPhase.CHECKING) AuthPhase.SIGNED_OUT else phase
}
