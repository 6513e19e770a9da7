/*
 * Draws the price-alert screen from one WatchesState snapshot and hands every action back to the
 * caller through callbacks. WatchesScreen shows either a centred spinner or a lazy list. The list
 * has three fixed items (explanation, link form, status) followed by one WatchRow per saved watch.
 * Preview and create are suspend callbacks passed unchanged to WatchFromUrl; cancel and open-page
 * are plain callbacks used by the rows. Each row keeps its own cancel-confirmation flag, and
 * watchPageUrl decides where a tap on a row leads.
 */
package ir.pelvidor.android.ui.watches

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.ErrorNote
import ir.pelvidor.android.ui.GlassCard
import ir.pelvidor.android.ui.OutlineButton
import ir.pelvidor.android.ui.clickableIf
import ir.pelvidor.android.ui.absoluteDate
import ir.pelvidor.android.ui.rememberNumberFormat
import ir.pelvidor.android.ui.chat.NewWatch
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.android.ui.theme.ChatType
import ir.pelvidor.chat.WatchRefusal
import ir.pelvidor.chat.WatchesState
import ir.pelvidor.wire.PriceWatch
import ir.pelvidor.wire.PriceWatchMode
import ir.pelvidor.wire.PriceWatchStatus
import ir.pelvidor.wire.WatchPreviewResponse

/**
 * The price-alert screen: how the feature works, creating an alert from a link, the current
 * status, and the list of saved alerts. Everything shown is read off [WatchesState].
 */
@Composable
public fun WatchesScreen(
    state: WatchesState,
    onCancel: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onPreview: suspend (String) -> Result<WatchPreviewResponse>,
    onCreate: suspend (NewWatch) -> WatchRefusal?,
    modifier: Modifier = Modifier,
) {
    // The spinner replaces the list only while loading with nothing to show yet. A reload over an
    // existing list keeps the rows on screen. The early return stops the list from also being
    // composed.
    if (state.loading && state.watches.isEmpty()) {
        Centered(modifier) { CircularProgressIndicator(strokeWidth = 2.dp) }
        return
    }
    // The 16dp content padding goes around the whole list, and the 10dp spacing goes between
    // items, fixed items included.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The fixed items use string keys while the watch rows use watch ids. All keys in one
        // LazyColumn must be unique, so an id equal to another watch's id, or to "how", "from-url"
        // or "status", would break the list.
        item(key = "how") { HowItWorks() }
        // Creating an alert from a link, previewed before it is set.
        item(key = "from-url") { FromUrl(state, onPreview, onCreate) }
        // Status comes after the link form, so the count and any offline note sit directly above
        // the rows they describe.
        item(key = "status") { Status(state) }
        items(state.watches, key = { it.id }) { watch ->
            WatchRow(watch, onCancel, onOpenUrl)
        }
    }
}

/** Creating an alert from a link; a refusal for too many alerts quotes the cap from [state]. */
@Composable
private fun FromUrl(
    state: WatchesState,
    onPreview: suspend (String) -> Result<WatchPreviewResponse>,
    onCreate: suspend (NewWatch) -> WatchRefusal?,
) {
    // Only the cap is passed on from the state, so a too-many-alerts refusal can quote the same
    // maximum as the status line.
    WatchFromUrl(maxActive = state.maxActive, onPreview = onPreview, onCreate = onCreate)
}

/** How many alerts are active out of the cap (or that there are none), and whether the list is stale. */
@Composable
private fun Status(state: WatchesState) {
    // Counts go through the shared number format rather than toString, so they render the same way
    // as the prices in the rows.
    val fmt = rememberNumberFormat()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.watches_subtitle), style = MaterialTheme.typography.bodySmall, color = Brand.textMuted)
        // An empty list shows the empty message whatever activeCount says. Otherwise the line
        // reads as active out of cap, for example 3 of 10. The count comes from activeCount, not
        // the list size, because the list also holds fired, expired and cancelled rows.
        Text(
            if (state.watches.isEmpty()) stringResource(R.string.watches_empty)
            else stringResource(R.string.watches_count, fmt.format(state.activeCount), fmt.format(state.maxActive)),
            style = MaterialTheme.typography.bodyMedium,
            color = Brand.text,
        )
        // Being offline only adds a note; the possibly stale rows below stay visible.
        if (state.offline) ErrorNote(stringResource(R.string.watches_offline))
    }
}

/** What the feature is, in three plain steps. */
@Composable
private fun HowItWorks() {
    // A static card with a title, a note and three numbered steps; it reads nothing from the
    // state.
    GlassCard(Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    stringResource(R.string.watches_how_title),
                    style = MaterialTheme.typography.titleMedium,
                    color = Brand.text,
                )
                Text(
                    stringResource(R.string.watches_how_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = Brand.textMuted,
                )
                // The step numbers are passed as Ints so Step can format them like every other
                // number on the screen.
                Step(1, stringResource(R.string.watches_how_1))
                Step(2, stringResource(R.string.watches_how_2))
                Step(3, stringResource(R.string.watches_how_3))
            }
        }
}

/**
 * Draws one numbered line; weight(1f) lets the step text take the remaining width and wrap, while
 * the number keeps its own width.
 */
@Composable
private fun Step(n: Int, text: String) {
        val fmt = rememberNumberFormat()
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(fmt.format(n), color = Brand.primary, style = MaterialTheme.typography.bodySmall)
            Text(
                text,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = Brand.textMuted,
            )
        }
}

/**
 * One saved alert: query, status, kind, prices and last check. Tapping the row opens its page
 * when there is one; an active alert can be cancelled after a confirmation.
 */
@Composable
private fun WatchRow(watch: PriceWatch, onCancel: (String) -> Unit, onOpenUrl: (String) -> Unit) {
        val fmt = rememberNumberFormat()
        // The flag is remembered inside a row keyed by watch.id, so an open confirmation stays
        // with its watch when the list reorders.
        var confirmCancel by remember { mutableStateOf(false) }
        // A null result makes the card not clickable. The click lambda also goes through
        // pageUrl?.let, so onOpenUrl never receives null.
        val pageUrl = watchPageUrl(watch)

        // Clipping to the card shape comes before the click modifier, so the clickable surface
        // follows the card's outline.
        GlassCard(
            modifier = Modifier
                .fillMaxWidth()
                .clip(Brand.cardShape)
                .clickableIf(pageUrl != null) { pageUrl?.let(onOpenUrl) },
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The query takes the free width and wraps, leaving the status label on the
                    // right at its natural size.
                    Text(
                        watch.query,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Brand.text,
                    )
                    Text(
                        stringResource(statusLabel(watch.status)),
                        style = MaterialTheme.typography.labelSmall,
                        color = statusColor(watch.status),
                    )
                }
                // What kind of alert this is, and for a page watch, which site it follows.
                val isPage = watch.mode == PriceWatchMode.PAGE
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(
                            if (isPage) R.string.watch_mode_chip_page else R.string.watch_mode_chip_market,
                        ),
                        style = ChatType.meta,
                        color = Brand.textMuted,
                        modifier = Modifier
                            .background(Brand.hairline, RoundedCornerShape(6.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                    // The site shows only for page watches with a non-blank site; market watches
                    // show just the chip.
                    watch.site?.takeIf { isPage && it.isNotBlank() }?.let { site ->
                        Text(
                            text = site,
                            style = ChatType.meta,
                            color = Brand.textFaint,
                            maxLines = 1,
                        )
                    }
                }
                // Target and original price both go through the number format and are joined on
                // one line, separated by a middle dot.
                Text(
                    "${stringResource(R.string.watches_target)}: ${fmt.format(watch.targetPrice)} · " +
                        "${stringResource(R.string.watches_was)}: ${fmt.format(watch.baselinePrice)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = Brand.textMuted,
                )
                // The value is copied to a local so the null check below smart-casts it for
                // formatting.
                val last = watch.lastPrice
                // A known last price takes precedence over the stalled state. Stalled is compared
                // with == true, so a null stalled counts as not stalled and falls through to not
                // checked. Only active watches get " · until" plus the absolute expiry date
                // appended. For example, an active watch last seen at 120 reads "last: 120 · until
                // <date>", while a cancelled one that was never checked shows just the not-checked
                // text.
                Text(
                    when {
                        last != null ->
                            "${stringResourceOf(R.string.watches_last, arrayOf())}: ${fmt.format(last)}"
                        // A stalled watch without a price says so, worded for its kind.
                        watch.stalled == true && watch.mode == PriceWatchMode.PAGE ->
                            stringResourceOf(R.string.watches_stalled_page, arrayOf())
                        // Any stalled watch that is not a page watch gets the market wording.
                        watch.stalled == true ->
                            stringResourceOf(R.string.watches_stalled_market, arrayOf())
                        else ->
                            stringResourceOf(R.string.watches_not_checked, arrayOf())
                    } + when (watch.status) {
                        PriceWatchStatus.ACTIVE ->
                            " · ${stringResourceOf(R.string.watches_until, arrayOf(absoluteDate(watch.expiresAt)))}"
                        else -> ""
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = Brand.textFaint,
                )
                // A fired alert names where it fired.
                val firedUrl = watch.firedUrl
                // Only a fired watch with a non-blank fired URL shows this line. It names the
                // fired site when there is one, and otherwise falls back to the raw URL.
                if (watch.status == PriceWatchStatus.FIRED && !firedUrl.isNullOrBlank()) {
                    Text(
                        text = watch.firedSite ?: firedUrl,
                        style = MaterialTheme.typography.bodySmall,
                        color = Brand.primary,
                    )
                }
                // Only active watches can be cancelled. The button just opens the confirmation;
                // nothing is sent from here.
                if (watch.status == PriceWatchStatus.ACTIVE) {
                    OutlineButton(
                        text = stringResource(R.string.watches_cancel),
                        onClick = { confirmCancel = true },
                        color = Brand.danger,
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    )
                }
            }
        }

        // Confirming clears the flag and then calls onCancel with the watch id. Dismissing,
        // tapping outside or pressing back only clears the flag, so no cancel happens without an
        // explicit confirmation.
        if (confirmCancel) {
            AlertDialog(
                onDismissRequest = { confirmCancel = false },
                containerColor = Brand.surfaceTop,
                title = { Text(stringResource(R.string.watches_cancel)) },
                text = {
                    Text(
                        stringResource(R.string.watches_cancel_body, watch.query),
                        color = Brand.textMuted,
                    )
                },
                confirmButton = {
                    TextButton({ confirmCancel = false; onCancel(watch.id) }) {
                        Text(stringResource(R.string.watches_cancel_confirm), color = Brand.primary)
                    }
                },
                dismissButton = {
                    TextButton({ confirmCancel = false }) {
                        Text(stringResource(R.string.action_cancel), color = Brand.textMuted)
                    }
                },
            )
        }
}

/** The page a row opens: the fired offer, or else the watched page of a page watch. */
fun watchPageUrl(watch: PriceWatch): String? =
    watch.firedUrl
        ?.takeIf { watch.status == PriceWatchStatus.FIRED && it.isNotBlank() }
        ?: watch.pageUrl
            ?.takeIf { watch.mode == PriceWatchMode.PAGE && it.isNotBlank() }

/** The string resource naming a watch status. */
private fun statusLabel(status: PriceWatchStatus): Int = when (status) {
    // There is no else branch, so adding a status value makes this when non-exhaustive and stops
    // compilation until the new status gets a label.
    PriceWatchStatus.ACTIVE -> R.string.watches_status_active
    PriceWatchStatus.FIRED -> R.string.watches_status_fired
    PriceWatchStatus.EXPIRED -> R.string.watches_status_expired
    PriceWatchStatus.CANCELLED -> R.string.watches_status_cancelled
}

/**
 * Only active and fired get distinct colours; expired, cancelled and any later status share the
 * faint colour.
 */
@Composable
private fun statusColor(status: PriceWatchStatus): Color = when (status) {
    PriceWatchStatus.ACTIVE -> Brand.primary
    PriceWatchStatus.FIRED -> Brand.accent
    else -> Brand.textFaint
}

/** A string resource, formatted with [args] when there are any. */
@Composable
private fun stringResourceOf(id: Int, args: Array<Any>): String =
    if (args.isEmpty()) stringResource(id) else stringResource(id, *args)

/**
 * Fills the given space with 32dp padding and centres its content; it is used for the first-load
 * spinner.
 */
@Composable
private fun Centered(modifier: Modifier, content: @Composable () -> Unit) {
    Box(
        modifier = modifier.fillMaxSize().padding(32.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}
