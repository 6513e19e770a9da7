/*
 * Renders the sign-in, sign-up and password-reset card and reports what the user submits through
 * the caller's callbacks. Which mode is showing and what is typed into the fields are kept in
 * local saveable state. The caller's AuthState supplies the busy flag, the failure, the notice and
 * the offline and Google-failure flags. On each recomposition, canSubmit is worked out again from
 * the fields, and a single submit lambda is shared by the primary button and the keyboard's Done
 * action. Before each mode switch, onDismissMessage is called, and then the mode is changed.
 */
package ir.pelvidor.android.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.BrandField
import ir.pelvidor.android.ui.ErrorNote
import ir.pelvidor.android.ui.GlassCard
import ir.pelvidor.android.ui.GradientHeadline
import ir.pelvidor.android.ui.OUTLIER_ALPHA
import ir.pelvidor.android.ui.PrimaryButton
import ir.pelvidor.android.ui.SuccessNote
import ir.pelvidor.android.ui.clickableIf
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.chat.AuthFailure
import ir.pelvidor.chat.AuthNotice
import ir.pelvidor.chat.AuthState
import ir.pelvidor.chat.isGmailAddress
import ir.pelvidor.chat.suggestEmailFix

/**
 * Fixed colours for the Google button: the label colour, and the stroke that is drawn only when
 * the theme is light.
 */
private val GOOGLE_BUTTON_TEXT = Color(0xFF1F1F1F)
private val GOOGLE_BUTTON_STROKE = Color(0xFF747775)

/**
 * Sign-in / sign-up / password-reset card.
 */
@Composable
fun AuthScreen(
    state: AuthState,
    onShown: () -> Unit = {},
    onSignIn: (email: String, password: String) -> Unit,
    onSignUp: (name: String, email: String, password: String, phone: String) -> Unit,
    onRequestReset: (email: String) -> Unit,
    onGoogleSignIn: () -> Unit,
    onDismissMessage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Mode and every field use rememberSaveable, so they survive configuration changes. All modes
    // share the fields: an email typed in sign-in is still there after switching to reset, and
    // switching modes never clears the password.
    var mode by rememberSaveable { mutableStateOf(Mode.SIGN_IN) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    // With a Unit key, onShown runs once when the screen enters composition, not on each
    // recomposition. It runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { onShown() }

    // These checks enable the primary button and guard the keyboard's Done. The email check is
    // loose: "a@b" has length 3 and is rejected, while "a@bc" passes. Sign-up needs a password of
    // at least 8 characters. Phone is never checked because it is optional.
    val canSubmit = when (mode) {
        Mode.SIGN_IN -> email.contains("@") && email.length > 3 && password.isNotEmpty()
        Mode.SIGN_UP -> email.contains("@") && email.length > 3 && name.isNotBlank() && password.length >= 8
        Mode.RESET -> email.contains("@") && email.length > 3
    }
    // Every value the lambda captures is used as a remember key. If one were missing, such as
    // email or phone, the lambda would keep sending the old value after an edit. With these keys,
    // the lambda is rebuilt whenever any input changes.
    val submit = remember(mode, email, password, name, phone, canSubmit, state.busy, onSignIn, onSignUp, onRequestReset) {
        {
            // This guard is needed because the keyboard's onAction calls submit directly and skips
            // the button's enabled flag. With a 7-character sign-up password, canSubmit is false,
            // so pressing Done does nothing. While state.busy is true, a second Done press is also
            // ignored.
            if (canSubmit && !state.busy) when (mode) {
                Mode.SIGN_IN -> onSignIn(email, password)
                Mode.SIGN_UP -> onSignUp(name, email, password, phone)
                Mode.RESET -> onRequestReset(email)
            }
        }
    }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GradientHeadline(stringResource(R.string.app_name))
        Text(
            stringResource(R.string.app_tagline),
            color = Brand.textMuted,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        GlassCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                // The title, subtitle and primary action text each switch on mode with the same
                // three-way when. A new Mode value must be added to all three.
                Text(
                    text = stringResource(
                        when (mode) {
                            Mode.SIGN_IN -> R.string.auth_sign_in_title
                            Mode.SIGN_UP -> R.string.auth_sign_up_title
                            Mode.RESET -> R.string.auth_reset_title
                        },
                    ),
                    color = Brand.text,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = stringResource(
                        when (mode) {
                            Mode.SIGN_IN -> R.string.auth_sign_in_subtitle
                            Mode.SIGN_UP -> R.string.auth_sign_up_subtitle
                            Mode.RESET -> R.string.auth_reset_subtitle
                        },
                    ),
                    color = Brand.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Google sign-in and its divider appear only in sign-in and sign-up, so the reset
                // card shows just the email field.
                if (mode != Mode.RESET) {
                    GoogleButton(onClick = onGoogleSignIn, enabled = !state.busy, modifier = Modifier.fillMaxWidth())
                    OrDivider()
                }
                if (mode == Mode.SIGN_UP) {
                    BrandField(stringResource(R.string.auth_name), name, { name = it })
                }
                // In reset mode, email is the last field, so its Done action submits. In the other
                // modes it shows Next, and onAction does nothing there.
                BrandField(
                    stringResource(R.string.auth_email),
                    email,
                    { email = it },
                    keyboardType = KeyboardType.Email,
                    imeAction = if (mode == Mode.RESET) ImeAction.Done else ImeAction.Next,
                    onAction = { if (mode == Mode.RESET) submit() },
                )
                if (mode == Mode.SIGN_UP) {
                    // The suggestion is computed again from the current email on every
                    // recomposition and is shown only during sign-up. Tapping it writes the
                    // suggestion into email, and the check then runs on the new text.
                    val suggestion = suggestEmailFix(email)
                    if (suggestion != null) {
                        LinkText(
                            stringResource(R.string.auth_did_you_mean, suggestion),
                            onClick = { email = suggestion },
                        )
                    }
                }
                if (mode == Mode.SIGN_UP) {
                    BrandField(
                        stringResource(R.string.auth_phone_optional),
                        phone,
                        { phone = it },
                        keyboardType = KeyboardType.Phone,
                    )
                }
                // The password field's Done calls submit, which uses the same canSubmit and busy
                // guard as the button.
                if (mode != Mode.RESET) {
                    BrandField(
                        stringResource(R.string.auth_password),
                        password,
                        { password = it },
                        isPassword = true,
                        imeAction = ImeAction.Done,
                        onAction = submit,
                    )
                    if (mode == Mode.SIGN_UP) {
                        Text(
                            stringResource(R.string.auth_password_hint),
                            color = Brand.textFaint,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The typed failure decides the text; the backend's raw message is only used for OTHER.
                state.failure?.let { failure ->
                    ErrorNote(text = authFailureText(failure, email, state.message))
                }
                // The offline note appears only while state.message is null. It is separate from
                // the failure note, so both can show when a failure comes with no message.
                if (state.offline && state.message == null) {
                    ErrorNote(text = stringResource(R.string.error_offline))
                }
                if (state.googleFailed) {
                    ErrorNote(text = stringResource(R.string.auth_google_failed))
                }
                // This check looks only at the notice, not at the mode. For a Gmail address, it
                // adds a hint and a second Google button that calls the same onGoogleSignIn as the
                // one near the top.
                if (state.notice == AuthNotice.RESET_EMAIL_SENT) {
                    SuccessNote(text = stringResource(R.string.auth_reset_sent))
                    if (isGmailAddress(email)) {
                        Text(
                            stringResource(R.string.auth_reset_gmail_hint),
                            color = Brand.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        GoogleButton(onClick = onGoogleSignIn, enabled = !state.busy, modifier = Modifier.fillMaxWidth())
                    }
                }
                // enabled follows canSubmit and loading follows state.busy. The click still goes
                // through submit, which checks both again.
                PrimaryButton(
                    text = stringResource(
                        when (mode) {
                            Mode.SIGN_IN -> R.string.auth_sign_in_action
                            Mode.SIGN_UP -> R.string.auth_sign_up_action
                            Mode.RESET -> R.string.auth_reset_action
                        },
                    ),
                    onClick = submit,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSubmit,
                    loading = state.busy,
                )
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Forgot password is offered only in sign-in. The message is dismissed before
                    // the mode changes to RESET.
                    if (mode == Mode.SIGN_IN) {
                        LinkText(stringResource(R.string.auth_forgot_password), onClick = {
                            onDismissMessage()
                            mode = Mode.RESET
                        })
                    }
                    // This link toggles between the modes. From SIGN_UP it goes to SIGN_IN, and
                    // from SIGN_IN or RESET it goes to SIGN_UP. The reset card has no link that
                    // leads straight back to sign-in.
                    LinkText(
                        text = stringResource(
                            if (mode == Mode.SIGN_UP) R.string.auth_have_account else R.string.auth_no_account,
                        ),
                        onClick = {
                            onDismissMessage()
                            mode = if (mode == Mode.SIGN_UP) Mode.SIGN_IN else Mode.SIGN_UP
                        },
                    )
                }
            }
        }
    }
}

/**
 * Because Mode is an enum, it is Serializable, which lets rememberSaveable store it without a
 * custom Saver.
 */
private enum class Mode { SIGN_IN, SIGN_UP, RESET }

/**
 * The line shown for each failure kind. The raw backend message is only used
 * for unclassified failures.
 */
@Composable
private fun authFailureText(failure: AuthFailure, email: String, backendMessage: String?): String =
    when (failure) {
        // Gmail addresses get their own wording.
        AuthFailure.WRONG_CREDENTIALS -> stringResource(
            if (isGmailAddress(email)) R.string.auth_error_wrong_gmail else R.string.auth_error_wrong,
        )
        // From here down, each kind maps to one fixed string and ignores both email and
        // backendMessage. Only the WRONG_CREDENTIALS branch reads email, and it reads the field's
        // current text. So if the user edits the address after a failure, the message can switch
        // between the Gmail wording and the plain wording.
        AuthFailure.ALREADY_EXISTS -> stringResource(R.string.auth_error_exists)
        AuthFailure.PASSWORD_TOO_SHORT -> stringResource(R.string.auth_error_password_short)
        AuthFailure.PASSWORD_TOO_LONG -> stringResource(R.string.auth_error_password_long)
        AuthFailure.INVALID_EMAIL -> stringResource(R.string.auth_error_invalid_email)
        AuthFailure.RATE_LIMITED -> stringResource(R.string.auth_error_rate_limited)
        // OTHER is the only branch that uses the backend text. For example, a null backendMessage
        // falls back to the generic error string.
        AuthFailure.OTHER -> backendMessage ?: stringResource(R.string.auth_error_generic)
    }

@Composable
private fun OrDivider() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both lines take weight(1f), so they split the width left over after the label equally,
        // which keeps the label centred.
        HorizontalDivider(modifier = Modifier.weight(1f), color = Brand.hairline)
        Text(stringResource(R.string.auth_or), color = Brand.textFaint, style = MaterialTheme.typography.bodySmall)
        HorizontalDivider(modifier = Modifier.weight(1f), color = Brand.hairline)
    }
}

/** White "Continue with Google" button. */
@Composable
private fun GoogleButton(onClick: () -> Unit, enabled: Boolean, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(12.dp)
    // The order of the modifiers sets the layout. The alpha, white fill and border are applied
    // before padding, so they cover the full padded size. The touch target from clickableIf also
    // includes the padding. When disabled, the button is drawn at OUTLIER_ALPHA and enabled is
    // passed to clickableIf.
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else OUTLIER_ALPHA)
            .background(Color.White, shape)
            .then(
                if (Brand.isDark) {
                    Modifier
                } else {
                    Modifier.border(1.dp, GOOGLE_BUTTON_STROKE, shape)
                },
            )
            .clickableIf(enabled, onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has a null contentDescription because the label next to it already names
            // the action.
            Image(
                painter = painterResource(R.drawable.ic_google),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Text(
                stringResource(R.string.auth_google),
                color = GOOGLE_BUTTON_TEXT,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun LinkText(text: String, onClick: () -> Unit) {
    // clickableIf is given true, so the link always responds to taps. Padding comes after the
    // click modifier, so the padded area is part of the touch target.
    Text(
        text,
        modifier = Modifier.clickableIf(true, onClick).padding(horizontal = 8.dp, vertical = 4.dp),
        color = Brand.accent,
        style = MaterialTheme.typography.bodySmall,
    )
}
