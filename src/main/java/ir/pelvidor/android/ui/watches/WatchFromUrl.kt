/*
 * Renders a two-step card that creates a price watch from a link. The user enters an address and
 * looks it up through onPreview, and the returned site, name and baseline price then fill an
 * editing stage where mode, name, target and days are chosen before onCreate runs. Which stage
 * shows depends only on whether preview holds a result. Editing the address, the reset button or a
 * successful create clears it and returns the card to lookup. One busy flag guards both requests,
 * and refusal and created drive the notes at the bottom.
 */
package ir.pelvidor.android.ui.watches

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import ir.pelvidor.android.R
import ir.pelvidor.android.ui.BrandField
import ir.pelvidor.android.ui.ErrorNote
import ir.pelvidor.android.ui.OutlineButton
import ir.pelvidor.android.ui.PrimaryButton
import ir.pelvidor.android.ui.SuccessNote
import ir.pelvidor.android.ui.currencyLabel
import ir.pelvidor.android.ui.rememberNumberFormat
import ir.pelvidor.android.ui.chat.NewWatch
import ir.pelvidor.android.ui.chat.DayPicker
import ir.pelvidor.android.ui.chat.refusalText
import ir.pelvidor.android.ui.chat.watchFractionFromTarget
import ir.pelvidor.android.ui.chat.watchTargetFromFraction
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.android.ui.theme.ChatType
import ir.pelvidor.chat.WatchRefusal
import ir.pelvidor.chat.WatchRefusedException
import ir.pelvidor.wire.PriceWatchCategory
import ir.pelvidor.wire.PriceWatchMode
import ir.pelvidor.wire.WatchPreviewResponse

import kotlinx.coroutines.launch

/**
 * Two-step form: look up a link to get its site, name and current price, then create a watch that
 * fires below that price. `maxActive` is passed only to `refusalText`.
 */
@Composable
internal fun WatchFromUrl(
    maxActive: Int,
    onPreview: suspend (String) -> Result<WatchPreviewResponse>,
    onCreate: suspend (NewWatch) -> WatchRefusal?,
    modifier: Modifier = Modifier,
) {
    val format = rememberNumberFormat()
    val scope = rememberCoroutineScope()
    var url by remember { mutableStateOf("") }
    // A non-null value switches the card to its second stage and supplies the baseline price,
    // currency and final address used when creating.
    var preview by remember { mutableStateOf<WatchPreviewResponse?>(null) }
    // PAGE is the default, and only in PAGE mode is the preview's finalUrl sent as pageUrl.
    var mode by remember { mutableStateOf(PriceWatchMode.PAGE) }
    var query by remember { mutableStateOf("") }
    // Each successful lookup overwrites this with the baseline price, so the form opens with a
    // target equal to the price, which fails the ready check until the slider lowers it.
    var target by remember { mutableLongStateOf(0L) }
    var days by remember { mutableIntStateOf(7) }
    // Shared by lookup and create, so neither request can start while the other runs.
    var busy by remember { mutableStateOf(false) }
    var refusal by remember { mutableStateOf<WatchRefusal?>(null) }
    // Set only by a successful create and cleared only when the address is edited through the
    // field.
    var created by remember { mutableStateOf(false) }

    // Name, target, mode, days and the address are kept, so the same link can be looked up again.
    // That lookup then overwrites the name and target.
    fun backToLookup() {
        preview = null
        refusal = null
    }

    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(Brand.rowFill, RoundedCornerShape(12.dp))
                .border(1.dp, Brand.hairlineSoft, RoundedCornerShape(12.dp))
                .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            stringResource(R.string.watch_url_title),
            style = MaterialTheme.typography.titleSmall,
            color = Brand.text,
        )
        Text(
            stringResource(R.string.watch_url_hint),
            style = ChatType.meta,
            color = Brand.textMuted,
        )
        BrandField(
            value = url,
            onValueChange = {
                url = it
                // A new address clears the last preview and its refusal.
                preview = null
                refusal = null
                created = false
            },
            label = stringResource(R.string.watch_url_label),
            keyboardType = KeyboardType.Uri,
        )

        // Copied into a local so the delegated state can be smart-cast to non-null. The create
        // lambda then uses the preview shown when it was clicked.
        val found = preview
        if (found == null) {
            PrimaryButton(
                text = stringResource(R.string.watch_url_look),
                onClick = {
                    val link = url.trim()
                    if (link.isNotEmpty() && !busy) {
                        busy = true
                        refusal = null
                        scope.launch {
                            val result = onPreview(link)
                            // Cleared before the result is applied, so the button comes back on
                            // success and on failure; a result for an address since edited is dropped.
                            busy = false
                            // For example, if "a.com" is looked up and the field becomes "b.com"
                            // before the reply, the reply is discarded and the card stays in
                            // lookup.
                            if (url.trim() != link) return@launch
                            result.onSuccess {
                                preview = it
                                // The suggested name fills the editable field, replacing whatever
                                // was typed for an earlier preview.
                                query = it.query
                                target = it.baselinePrice
                            }.onFailure { error ->
                                refusal =
                                    (error as? WatchRefusedException)?.refusal
                                        ?: WatchRefusal.FAILED
                            }
                        }
                    }
                },
                loading = busy,
                enabled = url.isNotBlank() && !busy,
            )
        } else {
            // Reused in the found line, the target label and the amount display, so all three show
            // the same currency text.
            val currency = currencyLabel(found.currency)
            Text(
                stringResource(
                    R.string.watch_url_found,
                    found.site,
                    format.format(found.baselinePrice),
                    currency,
                ),
                style = ChatType.meta,
                color = Brand.textMuted,
            )

            Text(
                stringResource(R.string.watch_mode_legend),
                style = ChatType.meta,
                color = Brand.textMuted,
            )
            WatchModeChoice(
                value = mode,
                onChange = { mode = it },
                site = found.site,
            )

            // The label and hint below change with the mode, but the name value is shared by both
            // modes.
            BrandField(
                value = query,
                onValueChange = { query = it },
                label = stringResource(if (mode == PriceWatchMode.PAGE) R.string.watch_url_name_label_page else R.string.watch_url_name_label),
            )
            Text(
                stringResource(if (mode == PriceWatchMode.PAGE) R.string.watch_url_name_hint_page else R.string.watch_url_name_hint),
                style = ChatType.meta,
                color = Brand.textFaint,
            )

            Text(
                stringResource(R.string.watch_target_label, currency),
                style = ChatType.meta,
                color = Brand.textMuted,
            )
            Text(
                "${format.format(target)} $currency",
                style = MaterialTheme.typography.titleMedium,
                color = Brand.text,
            )
            // The position is recomputed from target on every composition, so the amount text and
            // the slider stay in step. Both conversions scale against the baseline price.
            Slider(
                value = watchFractionFromTarget(found.baselinePrice, target),
                onValueChange = { fraction ->
                    target = watchTargetFromFraction(found.baselinePrice, fraction)
                },
                modifier = Modifier.fillMaxWidth(),
                colors =
                    SliderDefaults.colors(
                        thumbColor = Brand.primary,
                        activeTrackColor = Brand.primary,
                        inactiveTrackColor = Brand.textFaint.copy(alpha = 0.35f),
                    ),
            )

            Text(
                stringResource(R.string.watch_days_label),
                style = ChatType.meta,
                color = Brand.textMuted,
            )
            DayPicker(days, onPick = { days = it })

            // The target must be positive and below the price found.
            val ready = query.isNotBlank() && 1L <= target && target < found.baselinePrice
            // Shown only while a name is present, so a blank name alone gives no target error.
            // Right after a lookup with a non-blank name, this shows until the target is lowered.
            if (!ready && query.isNotBlank()) {
                ErrorNote(stringResource(R.string.watch_err_target))
            }

            PrimaryButton(
                text = stringResource(R.string.watch_submit),
                onClick = {
                    if (ready && !busy) {
                        busy = true
                        refusal = null
                        scope.launch {
                            // A null result means the watch was created, and any non-null value is
                            // the reason it was refused.
                            val outcome =
                                onCreate(
                                    NewWatch(
                                        query = query.trim(),
                                        category = PriceWatchCategory.GENERAL,
                                        targetPrice = target,
                                        baselinePrice = found.baselinePrice,
                                        currency = found.currency,
                                        days = days,
                                        mode = mode,
                                        pageUrl = found.finalUrl.takeIf { mode == PriceWatchMode.PAGE },
                                    ),
                                )
                            busy = false
                            // Assigning url directly skips the field's change handler, so created
                            // stays true and the success note remains visible after returning to
                            // lookup.
                            if (outcome == null) {
                                created = true
                                preview = null
                                url = ""
                            } else {
                                // The preview is kept on refusal, so the user can adjust the form
                                // and submit again.
                                refusal = outcome
                            }
                        }
                    }
                },
                loading = busy,
                enabled = ready && !busy,
            )
            // Disabled while a request runs, so the stage cannot change under a pending lookup or
            // create.
            OutlineButton(
                text = stringResource(R.string.watch_url_reset),
                onClick = ::backToLookup,
                enabled = !busy,
            )
        }

        if (created) {
            SuccessNote(stringResource(R.string.watch_created))
        }
        // Shows a refusal from either the lookup or the create step, and maxActive is used only
        // here.
        refusal?.let { ErrorNote(refusalText(it, maxActive)) }
    }
}
