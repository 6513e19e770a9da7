/*
 * Builds the chat screen's navigation drawer: a scrolling list of sessions with a placeholder when
 * there are none, four fixed destination rows pinned below it, and a confirm dialog for deletion.
 * Rows keep the order of sessions.sessions, with no sorting here. Deleting takes two steps: a
 * row's bin only stores the session in confirm, and onDelete runs only from the dialog's confirm
 * button.
 */
package ir.pelvidor.android.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.SectionLabel
import ir.pelvidor.android.ui.clickableIf
import ir.pelvidor.android.ui.relativeTime
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.android.ui.theme.ChatType
import ir.pelvidor.chat.SessionsState
import ir.pelvidor.wire.ChatSession

/**
 * The drawer: the conversations, newest first (tap opens one, the bin asks before deleting it),
 * then the account destinations.
 */
@Composable
fun SessionsDrawer(
    sessions: SessionsState,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onDelete: (String) -> Unit,
    onProfile: () -> Unit,
    onWatches: () -> Unit,
    onSubscription: () -> Unit,
    onAbout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The session waiting for delete confirmation; while it is non-null the dialog shows. It lives
    // in remember, so it is lost if the drawer leaves composition.
    var confirm by remember { mutableStateOf<ChatSession?>(null) }
    Column(modifier.fillMaxSize().padding(vertical = 12.dp)) {
        SectionLabel(stringResource(R.string.chat_sidebar_title), Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // An empty list reads as loading while sessions.loading is set, otherwise as no
            // conversations; once any session exists the placeholder is gone, even during a
            // reload.
            if (sessions.sessions.isEmpty()) {
                item {
                    Text(
                        stringResource(if (sessions.loading) R.string.chat_sidebar_loading else R.string.chat_sidebar_empty),
                        color = Brand.textMuted,
                        style = ChatType.meta,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
            // Keying by id keeps each row's composition with its session when the list reorders;
            // LazyColumn rejects duplicate keys, so ids must be unique.
            items(sessions.sessions, key = { it.id }) { session ->
                SessionRow(session, selected = session.id == selectedId, onOpen = { onSelect(session.id) }, onDelete = { confirm = session })
            }
        }
        // These rows sit outside the LazyColumn, which takes the remaining height through
        // weight(1f), so they stay at the bottom and never scroll away.
        HorizontalDivider(color = Brand.hairlineSoft)
        NavRow(stringResource(R.string.nav_profile), onProfile)
        NavRow(stringResource(R.string.watches_title), onWatches)
        NavRow(stringResource(R.string.subscription_title), onSubscription)
        NavRow(stringResource(R.string.about_title), onAbout)
    }
    // AlertDialog opens in its own window, so placing it after the Column doesn't affect layout.
    // Tapping outside and Cancel only clear confirm; the confirm button clears it before calling
    // onDelete, so the dialog closes at once whatever the deletion does.
    confirm?.let { session ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(stringResource(R.string.session_delete_title)) },
            text = { Text(session.title.ifBlank { stringResource(R.string.attachment_untitled) }) },
            confirmButton = {
                TextButton(onClick = { confirm = null; onDelete(session.id) }) {
                    Text(stringResource(R.string.session_delete_confirm), color = Brand.danger)
                }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}

@Composable
private fun SessionRow(session: ChatSession, selected: Boolean, onOpen: () -> Unit, onDelete: () -> Unit) {
    // A selected row gets a faint primary tint at 14% alpha; other rows use rowFill at zero alpha,
    // which is fully transparent.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) Brand.primary.copy(alpha = 0.14f) else Brand.rowFill.copy(alpha = 0f))
            .clickableIf(true, onOpen)
            .padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the bin button doesn't use, so a long
        // title ellipsizes on one line instead of pushing the button off.
        Column(Modifier.weight(1f)) {
            Text(
                session.title.ifBlank { stringResource(R.string.attachment_untitled) },
                color = if (selected) Brand.text else Brand.textSoft,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // relativeTime can return null; the time line is then left out and the row is shorter.
            relativeTime(session.updatedAt)?.let { Text(it, color = Brand.textFaint, style = ChatType.meta) }
        }
        // This only reports the tap; the drawer turns it into a pending confirmation, not a
        // deletion.
        IconButton(onClick = onDelete) {
            Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.session_delete_title), tint = Brand.textFaint, modifier = Modifier.size(20.dp))
        }
    }
}

@Composable
private fun NavRow(label: String, onClick: () -> Unit) {
    // The whole full-width text is the tap target, and the padding sits inside the clickable area.
    Text(
        label,
        color = Brand.textSoft,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.fillMaxWidth().clickableIf(true, onClick).padding(horizontal = 16.dp, vertical = 12.dp),
    )
}
