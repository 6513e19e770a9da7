/*
 * Builds the inline form that arms a price watch under a quotes card, plus its helpers. The
 * composable moves through three views kept in remembered state: a call-to-action button, the open
 * form, and a success note once created is set. The slider and target stay in step through
 * watchFractionFromTarget and watchTargetFromFraction, both measured against from. Submitting
 * builds a NewWatch, suspends on affordance.create, and either shows the returned refusal inside
 * the form or switches to the success note.
 */
package ir.pelvidor.android.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.ErrorNote
import ir.pelvidor.android.ui.MutedCard
import ir.pelvidor.android.ui.OutlineButton
import ir.pelvidor.android.ui.PrimaryButton
import ir.pelvidor.android.ui.SuccessNote
import ir.pelvidor.android.ui.currencyLabel
import ir.pelvidor.android.ui.rememberNumberFormat
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.android.ui.theme.ChatType
import ir.pelvidor.android.ui.watches.WatchCta
import ir.pelvidor.android.ui.watches.WatchModeChoice
import ir.pelvidor.android.ui.watches.WatchSellerPicker
import ir.pelvidor.android.ui.watches.watchableQuotes
import ir.pelvidor.chat.WatchRefusal
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceWatchCategory
import ir.pelvidor.wire.PriceWatchMode
import kotlin.math.roundToLong
import kotlinx.coroutines.launch

/** The deepest drop the target slider reaches: half the price. */
private const val MAX_DROP = 0.5f

/** Watch lengths offered, in days. */
private val DAY_CHOICES = listOf(3, 7, 14, 30)

/**
 * "Watch this price" under a quotes card: the [WatchCta] opens a small form (market or one
 * seller's page, a target below [baseline], a number of days) that arms the watch through
 * [affordance]. A refusal is shown in place; the cap on active watches comes from [affordance].
 */
@Composable
fun WatchPriceButton(
    query: String,
    baseline: Long,
    currency: Currency,
    category: PriceWatchCategory,
    affordance: WatchAffordance,
    modifier: Modifier = Modifier,
    quotes: List<PriceQuote> = emptyList(),
) {
    val format = rememberNumberFormat()
    val scope = rememberCoroutineScope()
    val sellers = remember(quotes) { watchableQuotes(quotes) }
    var open by remember { mutableStateOf(false) }
    var mode by remember { mutableStateOf(PriceWatchMode.MARKET) }
    // The first watchable quote at first composition; with no sellers it stays null, so page mode
    // falls back to baseline and sends no page URL.
    var seller by remember { mutableStateOf(sellers.firstOrNull()) }
    // Starting at the reference price keeps submit disabled until the slider moves, since the
    // button needs a target below from.
    var target by remember { mutableLongStateOf(baseline) }
    var days by remember { mutableIntStateOf(7) }
    var busy by remember { mutableStateOf(false) }
    var refusal by remember { mutableStateOf<WatchRefusal?>(null) }
    // The mode the watch was created with; once set, the success note replaces everything while
    // this composable stays composed.
    var created by remember { mutableStateOf<PriceWatchMode?>(null) }

    created?.let {
        SuccessNote(stringResource(if (it == PriceWatchMode.PAGE) R.string.watch_created_page else R.string.watch_created), modifier)
        return
    }
    // Nothing in this function sets open back to false, so once opened the form stays until a
    // watch is created.
    if (!open) {
        WatchCta(stringResource(R.string.watch_add), onClick = { open = true }, modifier = modifier)
        return
    }
    // A page watch follows one seller, so its price is the one the target sits under.
    val from = if (mode == PriceWatchMode.PAGE) seller?.price ?: baseline else baseline
    MutedCard(modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.watch_add_title), style = MaterialTheme.typography.titleSmall, color = Brand.text)
            Text(stringResource(R.string.watch_add_hint), style = ChatType.meta, color = Brand.textMuted)
            // Changing mode resets target to the new reference price, so a target set against the
            // market baseline isn't carried onto a seller's price, or the reverse.
            WatchModeChoice(
                value = mode,
                onChange = { mode = it; target = if (it == PriceWatchMode.PAGE) seller?.price ?: baseline else baseline },
                count = sellers.size,
                note = if (sellers.isEmpty()) stringResource(R.string.watch_mode_page_unavailable) else null,
            )
            if (mode == PriceWatchMode.PAGE) {
                Text(stringResource(R.string.watch_mode_seller_legend), style = ChatType.meta, color = Brand.textMuted)
                // Picking a seller moves target to that seller's price, which is also the new
                // from, so the drop has to be set again.
                WatchSellerPicker(sellers, seller, onSelect = { seller = it; target = it.price })
            }
            val label = currencyLabel(currency)
            Text(stringResource(R.string.watch_target_label, label), style = ChatType.meta, color = Brand.textMuted)
            Text("${format.format(target)} $label", style = MaterialTheme.typography.titleMedium, color = Brand.text)
            // Example: with from 1,000,000 and target 800,000 the span is 500,000 and the thumb
            // sits at 0.4; dragging to 0.4 maps back to 1,000,000 - 200,000 = 800,000. The far
            // end, 1.0, gives half the price.
            Slider(
                value = watchFractionFromTarget(from, target),
                onValueChange = { target = watchTargetFromFraction(from, it) },
                colors = SliderDefaults.colors(thumbColor = Brand.primary, activeTrackColor = Brand.primary),
            )
            // The percent uses Long integer division, so it truncates: 1,000,000 to 850,000 shows
            // 15, and 3 to 2 shows 33; coerceAtLeast(1) avoids dividing by zero when from is 0.
            Text(
                stringResource(R.string.watch_drop_hint, format.format(((from - target) * 100 / from.coerceAtLeast(1)))),
                style = ChatType.meta,
                color = Brand.textFaint,
            )
            Text(stringResource(R.string.watch_days_label), style = ChatType.meta, color = Brand.textMuted)
            DayPicker(days, onPick = { days = it })
            refusal?.let { ErrorNote(refusalText(it, affordance.maxActive)) }
            // Enabled only when not busy and 1 <= target < from; with from of 1 or less the range
            // is empty. busy is set before launching, so a second tap can't send another request
            // while one is pending.
            PrimaryButton(
                text = stringResource(R.string.watch_submit),
                loading = busy,
                enabled = !busy && target in 1 until from,
                onClick = {
                    busy = true
                    refusal = null
                    scope.launch {
                        // pageUrl is sent only for a page watch, so a market watch sends null even
                        // with a seller selected. baselinePrice is from, so a page watch records
                        // the seller's price.
                        val watch = NewWatch(
                            query = query,
                            category = category,
                            targetPrice = target,
                            baselinePrice = from,
                            currency = currency,
                            days = days,
                            mode = mode,
                            pageUrl = seller?.url?.takeIf { mode == PriceWatchMode.PAGE },
                        )
                        // A null result from create means the watch was armed; a refusal stays in
                        // the form and the user can submit again.
                        refusal = affordance.create(watch)
                        busy = false
                        if (refusal == null) created = mode
                    }
                },
            )
        }
    }
}

/** The number of days a watch runs, picked from a few lengths. */
@Composable
fun DayPicker(selected: Int, onPick: (Int) -> Unit) {
    val format = rememberNumberFormat()
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One button per entry of DAY_CHOICES; the picked length is drawn as a primary button and
        // the rest as outlines, with numbers in the locale's format.
        for (n in DAY_CHOICES) {
            if (n == selected) {
                PrimaryButton(format.format(n), onClick = { onPick(n) })
            } else {
                OutlineButton(format.format(n), onClick = { onPick(n) }, color = Brand.textMuted)
            }
        }
    }
}

/** What to tell the user for a refused watch; [maxActive] is the cap on active watches, when known (> 0). */
@Composable
fun refusalText(refusal: WatchRefusal, maxActive: Int): String = when (refusal) {
    WatchRefusal.REQUIRES_PLAN -> stringResource(R.string.watch_err_requires_plan)
    WatchRefusal.FREE_TRIAL_USED -> stringResource(R.string.watch_err_free_used)
    // Only this refusal uses maxActive: a positive cap is shown as a number, while 0 or less falls
    // back to a text without one.
    WatchRefusal.LIMIT_REACHED ->
        if (maxActive > 0) stringResource(R.string.watch_err_limit, rememberNumberFormat().format(maxActive))
        else stringResource(R.string.watch_err_limit_unknown)
    WatchRefusal.DUPLICATE -> stringResource(R.string.watch_err_duplicate)
    WatchRefusal.PAGE_UNREADABLE -> stringResource(R.string.watch_err_page_unreadable)
    WatchRefusal.PAGE_NO_PRICE -> stringResource(R.string.watch_err_page_no_price)
    WatchRefusal.FAILED -> stringResource(R.string.watch_err_unknown)
}

/**
 * The slider position of a [target] under [baseline]: 0 at the baseline itself, 1 at the deepest
 * drop ([MAX_DROP]); outside values are clamped.
 */
fun watchFractionFromTarget(baseline: Long, target: Long): Float {
    // span is a Float, half the baseline; a baseline of 0 or less gives a span of 0 or less and
    // returns 0, avoiding a division by zero or a negative span.
    val span = baseline * MAX_DROP
    if (span <= 0f) return 0f
    // Targets above the baseline clamp to 0, and targets below half of it clamp to 1.
    return ((baseline - target) / span).coerceIn(0f, 1f)
}

/** The target at slider position [fraction], at least 1. */
fun watchTargetFromFraction(baseline: Long, fraction: Float): Long =
    (baseline - baseline * MAX_DROP * fraction.coerceIn(0f, 1f)).roundToLong().coerceAtLeast(1L)
