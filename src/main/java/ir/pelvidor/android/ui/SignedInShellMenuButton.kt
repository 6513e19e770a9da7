/*
 * Draws the menu icon in the signed-in top bar, which opens the navigation drawer when tapped.
 */
package ir.pelvidor.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SignedInShellMenuButton(scope: CoroutineScope, drawer: DrawerState) {
    // The outer 8dp padding and the 44dp size set the tappable area. The inner 10dp padding then
    // shrinks the drawn glyph to 24dp (44 minus 2 × 10). DrawerState.open suspends, so the click
    // launches it in the given scope.
    Icon(
        Icons.Filled.Menu, contentDescription = stringResource(R.string.chat_sidebar_title),
        tint = Brand.textSoft,
        modifier = Modifier
            .padding(horizontal = 8.dp)
            .size(44.dp)
            .clickableIf(enabled = true, onClick = remember(scope, drawer) { { scope.launch { drawer.open() }; Unit } })
            .padding(10.dp),
    )
}
