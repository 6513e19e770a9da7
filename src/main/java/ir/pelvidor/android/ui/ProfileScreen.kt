package ir.pelvidor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ir.pelvidor.android.R
import ir.pelvidor.android.data.ThemeChoice
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.chat.AuthNotice
import ir.pelvidor.chat.AuthState
import ir.pelvidor.wire.ChatLocale

/** The account: name and phone (saved together), the e-mail, the app's language and theme, and sign-out. */
@Composable
internal fun ProfileScreen(
    auth: AuthState,
    locale: ChatLocale,
    onSetLocale: (ChatLocale) -> Unit,
    theme: ThemeChoice,
    onSetTheme: (ThemeChoice) -> Unit,
    onSave: (name: String, phoneNumber: String?) -> Unit,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val user = auth.user
    var name by rememberSaveable(user?.id) { mutableStateOf(user?.name.orEmpty()) }
    var phone by rememberSaveable(user?.id) { mutableStateOf(user?.phoneNumber.orEmpty()) }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        GradientHeadline(stringResource(R.string.profile_title))
        GlassCard {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BrandField(stringResource(R.string.profile_name), name, { name = it })
                BrandField(stringResource(R.string.profile_phone), phone, { phone = it }, keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done)
                Text(stringResource(R.string.profile_email), color = Brand.textMuted, style = MaterialTheme.typography.labelSmall)
                Text(user?.email.orEmpty(), color = Brand.textSoft, style = MaterialTheme.typography.bodyMedium)
                PrimaryButton(
                    stringResource(R.string.profile_save),
                    onClick = { onSave(name, phone.ifBlank { null }) },
                    enabled = name.isNotBlank() && !auth.busy,
                    loading = auth.busy,
                )
                if (auth.notice == AuthNotice.PROFILE_SAVED) SuccessNote(stringResource(R.string.profile_saved))
                auth.message?.let { ErrorNote(it) }
                if (auth.offline && auth.message == null) ErrorNote(stringResource(R.string.error_offline))
            }
        }
        SectionLabel(stringResource(R.string.profile_language))
        Choices(
            listOf(ChatLocale.FA to R.string.locale_fa, ChatLocale.EN to R.string.locale_en, ChatLocale.AR to R.string.locale_ar),
            locale,
            onSetLocale,
        )
        SectionLabel(stringResource(R.string.profile_theme))
        Choices(
            listOf(ThemeChoice.SYSTEM to R.string.theme_system, ThemeChoice.LIGHT to R.string.theme_light, ThemeChoice.DARK to R.string.theme_dark),
            theme,
            onSetTheme,
        )
        OutlineButton(stringResource(R.string.nav_sign_out), onSignOut, color = Brand.danger)
    }
}

@Composable
private fun <T> Choices(options: List<Pair<T, Int>>, selected: T, onPick: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((value, label) in options) {
            if (value == selected) PrimaryButton(stringResource(label), onClick = {})
            else OutlineButton(stringResource(label), onClick = { onPick(value) }, color = Brand.textMuted)
        }
    }
}
