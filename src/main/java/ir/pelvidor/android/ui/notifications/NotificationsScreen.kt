/*
 * Renders the user's notification list from a NotificationsState and keeps no state of its own. An
 * empty list shows a spinner while loading, or else an empty message with an optional offline
 * note. A non-empty list becomes a lazy column of cards. Each card shows an optional title, the
 * body and a timestamp, plus an open action that passes the notification's link to the caller's
 * onOpenUrl.
 */
package ir.pelvidor.android.ui.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.GlassCard
import ir.pelvidor.android.ui.ErrorNote
import ir.pelvidor.android.ui.clickableIf
import ir.pelvidor.android.ui.elapsedOrDate
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.chat.NotificationsState
import ir.pelvidor.wire.UserNotification

@Composable
fun NotificationsScreen(
    state: NotificationsState,
    onOpenUrl: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The loading and offline flags are checked only while the list is empty. Once items exist
    // they are shown even during a reload or while offline, with no spinner or note.
    when {
        state.items.isEmpty() ->
            Centered(modifier) {
                if (state.loading) {
                    CircularProgressIndicator(color = Brand.primary)
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            stringResource(R.string.notifications_empty),
                            color = Brand.textMuted, textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        if (state.offline) ErrorNote(stringResource(R.string.notifications_offline))
                    }
                }
            }

        else -> LazyColumn(
            modifier = modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying by id lets Compose keep each card's identity when items are inserted or
            // reordered. Ids must be unique within the list, because LazyColumn rejects duplicate
            // keys.
            items(state.items, key = { it.id }) { n ->
                NotificationCard(n, onOpenUrl)
            }
        }
    }
}

@Composable
private fun Centered(modifier: Modifier, content: @Composable () -> Unit) {
    // Filling all space with a 32dp inset keeps the spinner or empty text centered on screen.
    Box(modifier = modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) { content() }
}

@Composable
private fun NotificationCard(n: UserNotification, onOpenUrl: (String) -> Unit) {
    // The link is copied into a local so the null check below smart-casts it for use inside the
    // click lambda. A property of a class from another module cannot be smart-cast directly.
    val link = n.link
    GlassCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            val title = n.title
            if (!title.isNullOrBlank()) {
                Text(title, color = Brand.text, style = MaterialTheme.typography.titleSmall)
            }
            Text(n.body, color = Brand.textSoft, style = MaterialTheme.typography.bodyMedium)
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(elapsedOrDate(n.createdAt), color = Brand.textFaint, style = MaterialTheme.typography.labelSmall)
                // With no link, SpaceBetween leaves the lone timestamp at the start of the row.
                if (!link.isNullOrBlank()) {
                    val openLabel = stringResource(R.string.notifications_open)
                    // The padding sits after the click modifier, so the tappable area includes it
                    // and the target is larger than the text.
                    Text(
                        text = openLabel,
                        modifier = Modifier.clickableIf(true) { onOpenUrl(link) }.padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
                        color = Brand.accent,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}
