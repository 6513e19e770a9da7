/*
 * Shows the signed-in top-bar title, chosen from the current screen. Every screen except chat uses
 * a fixed string resource, and chat shows the open session's title.
 */
package ir.pelvidor.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.chat.SessionsState

@Composable
internal fun SignedInShellTitle(
    sessions: SessionsState,
    screen: MutableState<Screen>,
    openSession: MutableState<String?>,
) {
    // The title is limited to one line with an ellipsis, so a long session title is cut off
    // instead of wrapping the bar.
    Text(
        text = when (screen.value) {
            Screen.WATCHES -> stringResource(R.string.watches_title)
            Screen.NOTIFICATIONS -> stringResource(R.string.notifications_title)
            Screen.PROFILE -> stringResource(R.string.nav_profile)
            Screen.SUBSCRIPTION -> stringResource(R.string.subscription_title)
            Screen.ABOUT -> stringResource(R.string.about_title)
            // The open id is looked up in the loaded sessions. If openSession is null or no
            // session matches the id, the lookup yields null and the app name is shown instead.
            Screen.CHAT -> sessions.sessions.find { it.id == openSession.value }?.title
                ?: stringResource(R.string.app_name)
        },
        color = Brand.text,
        style = MaterialTheme.typography.titleMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
