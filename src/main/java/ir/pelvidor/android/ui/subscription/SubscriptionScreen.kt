/*
 * Renders the subscription page in Jetpack Compose from a caller-supplied BillingState and
 * optional CreditWindows, and reports user actions only through callbacks. SubscriptionScreen
 * stacks a headline, a credits card when windows are loaded, and the subscription card. The
 * subscription card derives subscribed, operator-granted and offered flags from the billing
 * status. It then shows one status line, any notice or refusal, and either the pass checkout under
 * web checkout or a store buy button. Its purchase and restore actions call onAcknowledge before
 * the action callback. The only local state is saveable UI state: the chosen pass, and the
 * discount field's open flag and draft.
 */
package ir.pelvidor.android.ui.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.BrandField
import ir.pelvidor.android.ui.ErrorNote
import ir.pelvidor.android.ui.GlassCard
import ir.pelvidor.android.ui.GradientHeadline
import ir.pelvidor.android.ui.OutlineButton
import ir.pelvidor.android.ui.PrimaryButton
import ir.pelvidor.android.ui.SectionLabel
import ir.pelvidor.android.ui.SuccessNote
import ir.pelvidor.android.ui.absoluteDate
import ir.pelvidor.android.ui.bidiIsolate
import ir.pelvidor.android.ui.rememberCompactNumberFormat
import ir.pelvidor.android.ui.rememberNumberFormat
import ir.pelvidor.android.ui.resetsIn
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.chat.BillingNotice
import ir.pelvidor.chat.BillingState
import ir.pelvidor.wire.CreditWindow
import ir.pelvidor.wire.CreditWindows
import ir.pelvidor.wire.PassOffer
import ir.pelvidor.wire.PassOfferResponse

/**
 * Smallest fraction of the meter track that is filled, so an unused window still shows a sliver; 0
 * used of 100 gives 0f, which is drawn as 0.01.
 */
private const val MIN_METER_FILL = 0.01f
// Upper bound on the length of a typed discount code.
private const val DISCOUNT_CODE_INPUT_MAX = 64
// The `paidVia` value of a subscription granted by the operator.
private const val PAID_VIA_OPERATOR = "operator"

/**
 * The subscription page: the account's credit windows, when loaded, and the subscription card.
 *
 * [windows] is nullable so that a failed credits load still leaves the checkout reachable.
 */
@Composable
fun SubscriptionScreen(
    windows: CreditWindows?,
    billing: BillingState,
    onSubscribe: () -> Unit,
    onRestorePurchase: () -> Unit,
    onAcknowledgeBilling: () -> Unit,
    modifier: Modifier = Modifier,
    onBuyPass: (productId: String) -> Unit = {},
    onApplyDiscount: (code: String) -> Unit = {},
) {
    // Padding is applied after verticalScroll, so it sits inside the scrolling content and scrolls
    // with it rather than framing the viewport.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        GradientHeadline(stringResource(R.string.subscription_title))
        // A null windows value drops only this card; the subscription card below is still
        // composed.
        windows?.let { CreditsCard(credits = it) }
        // planExpiresAt comes from the credit windows, so when they failed to load it is null. An
        // operator-granted account then gets no purchase offer.
        SubscriptionCard(
            billing = billing,
            planExpiresAt = windows?.planExpiresAt,
            onSubscribe = onSubscribe,
            onBuyPass = onBuyPass,
            onApplyDiscount = onApplyDiscount,
            onRestore = onRestorePurchase,
            onAcknowledge = onAcknowledgeBilling,
        )
    }
}

/**
 * The subscription state, billing notices and refusals, and the purchase actions this
 * client offers: passes under web checkout, the store subscription otherwise.
 */
@Composable
private fun SubscriptionCard(
    billing: BillingState,
    planExpiresAt: String?,
    onSubscribe: () -> Unit,
    onBuyPass: (String) -> Unit,
    onApplyDiscount: (String) -> Unit,
    onRestore: () -> Unit,
    onAcknowledge: () -> Unit,
) {
    // A null status counts as not subscribed and not operator-granted, so the card falls through
    // to the "none" state.
    val status = billing.status
    val subscribed = status?.active == true
    val operatorGranted = status?.paidVia == PAID_VIA_OPERATOR
    // An operator grant is only sold over when the plan has an end date.
    val offerable = !operatorGranted || planExpiresAt != null
    // An active web subscription that renews by itself is not offered again.
    val renewingOnWeb = billing.webCheckout && subscribed && status?.autoRenewing == true
    // Combines both rules into the final decision. For example, an operator grant with no plan end
    // date gives offerable false, so no purchase is offered. An active, auto-renewing web
    // subscription gives renewingOnWeb true, which also hides the pass checkout. Any store
    // subscriber with a date is still offered "extend".
    val offered = offerable && !renewingOnWeb
    GlassCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    stringResource(R.string.profile_subscription_title),
                    style = MaterialTheme.typography.titleSmall,
                    color = Brand.text,
                )
                Text(
                    stringResource(R.string.profile_subscription_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = Brand.textMuted,
                )
            }
            // Single statement of the state, so a subscriber is not shown two competing
            // dates: the expected renewal when one will charge, the end date when not.
            when {
                // autoRenewing picks the wording: an auto-renewing subscription shows its
                // expiresAt as the renewal date, and one that will not renew shows it as the end
                // date.
                subscribed && status?.expiresAt != null ->
                    Text(
                        stringResource(
                            if (status.autoRenewing) R.string.profile_subscription_renews else R.string.profile_subscription_ends,
                            absoluteDate(status.expiresAt!!),
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Brand.text,
                    )
                // Active, but with no expiry date to show.
                subscribed ->
                    Text(
                        stringResource(R.string.profile_subscription_active),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Brand.text,
                    )
                // Reached only when the status is not active but was paid via the operator.
                operatorGranted ->
                    Text(
                        stringResource(R.string.profile_subscription_operator),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Brand.text,
                    )
                else ->
                    Text(
                        stringResource(R.string.profile_subscription_none),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Brand.textMuted,
                    )
            }
            // The when has no else branch, so it must name every BillingNotice value for this to
            // compile. Adding a notice type forces a string choice here.
            billing.notice?.let { notice ->
                SuccessNote(
                    stringResource(
                        when (notice) {
                            // Each notice maps to one success string, shown in a success style
                            // even for the nothing-to-restore case.
                            BillingNotice.PURCHASED -> R.string.profile_subscription_purchased
                            BillingNotice.RESTORED -> R.string.profile_subscription_restored
                            BillingNotice.NOTHING_TO_RESTORE -> R.string.profile_subscription_nothing_to_restore
                        },
                    ),
                )
            }
            // Refusal codes are shown as localized copy, never as raw text.
            billing.refusal?.let { code ->
                ErrorNote(stringResource(refusalText(code, billing.webCheckout)))
            }
            // Shown regardless of checkout mode and of whether a purchase is offered.
            if (billing.storeUnavailable) {
                ErrorNote(stringResource(R.string.profile_subscription_no_store))
            }
            // Web checkout sells passes and has no restore button.
            if (billing.webCheckout) {
                // The awaiting-payment note appears even when no pass is offered, for example
                // while a renewing web subscription hides the checkout.
                if (billing.awaitingPayment) {
                    InfoNote(stringResource(R.string.subscription_awaiting_payment))
                }
                if (offered) {
                    // The buy callback calls onAcknowledge first and then onBuyPass with the
                    // chosen product id, in that order.
                    PassCheckout(
                        billing = billing,
                        onBuy = { productId ->
                            onAcknowledge()
                            onBuyPass(productId)
                        },
                        onApplyDiscount = onApplyDiscount,
                    )
                }
            } else if (offered) {
                // "Extend" rather than "buy" while a subscription is active; an operator
                // grant gets the outlined buy button instead.
                val onBuy = {
                    onAcknowledge()
                    onSubscribe()
                }
                // While billing.busy is true the button is both disabled and shown loading, so a
                // second tap cannot start another purchase.
                if (operatorGranted) {
                    OutlineButton(
                        text = stringResource(R.string.profile_subscription_buy),
                        onClick = onBuy,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !billing.busy,
                        loading = billing.busy,
                    )
                } else {
                    // Example: an active store subscriber sees the extend label, and anyone not
                    // subscribed sees buy. Busy handling matches the outlined button.
                    PrimaryButton(
                        text =
                            stringResource(
                                if (subscribed) R.string.profile_subscription_extend else R.string.profile_subscription_buy,
                            ),
                        onClick = onBuy,
                        enabled = !billing.busy,
                        loading = billing.busy,
                    )
                }
            }
            // Restore is offered only when nothing is active and the store is in use.
            if (!subscribed && !billing.webCheckout) {
                // The restore button has no busy state. It calls onAcknowledge before onRestore,
                // like the purchase buttons.
                OutlineButton(
                    text = stringResource(R.string.profile_subscription_restore),
                    onClick = {
                        onAcknowledge()
                        onRestore()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = Brand.textMuted,
                )
            }
        }
    }
}

/** Maps a checkout outcome to the words shown for it. */
private fun refusalText(
    code: String,
    webCheckout: Boolean,
): Int =
    when (code) {
        "subscription_renewing" -> R.string.subscription_error_renewing
        "subscription_claimed" -> R.string.profile_subscription_error_claimed
        "discount_refused" -> R.string.subscription_error_discount
        "billing_unavailable" -> R.string.profile_subscription_error_unavailable
        "purchase_invalid" -> R.string.profile_subscription_error_invalid
        "unknown_sku" -> R.string.profile_subscription_error_unknown_sku
        else ->
            if (webCheckout) {
                // Any code not listed above falls back to a generic failure whose wording depends
                // on checkout mode. For example, an unlisted code gives the checkout-failed text
                // under web checkout and the store failure text otherwise.
                R.string.subscription_checkout_failed
            } else {
                R.string.profile_subscription_error_failed
            }
    }

/** Lists the offered passes and buys the chosen one. */
@Composable
private fun PassCheckout(
    billing: BillingState,
    onBuy: (String) -> Unit,
    onApplyDiscount: (String) -> Unit,
) {
    // A null offer means no pass data yet; nothing else in the checkout is composed until it
    // arrives.
    val offer = billing.offer
    if (offer == null) {
        // The offer is still loading.
        Text(
            stringResource(R.string.subscription_offer_loading),
            style = MaterialTheme.typography.bodySmall,
            color = Brand.textMuted,
        )
        // Returning here skips the pass list, discount box and pay button entirely.
        return
    }
    // Defaults to the first pass, so "buy" always has a choice; the choice survives recreation.
    var chosenId by rememberSaveable { mutableStateOf<String?>(null) }
    // A stored id that is null, or no longer among the passes after the offer changes, falls back
    // to the first pass. For example, passes [a, b] with a saved id c selects a. With no passes at
    // all, chosen is null and no pay button is shown.
    val chosen = offer.passes.find { it.productId == chosenId } ?: offer.passes.firstOrNull()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionLabel(stringResource(R.string.subscription_pass_choose))
        // `selectableGroup` lets accessibility services read these as one radio set.
        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows are marked selected against the resolved chosen pass, not the raw saved id, so
            // the fallback pass is highlighted too.
            for (pass in offer.passes) {
                PassRow(
                    offer = pass,
                    selected = pass.productId == chosen?.productId,
                    onClick = { chosenId = pass.productId },
                )
            }
        }
        // The discount box shares the offer, so an applied or refused code arrives through the
        // next offer rather than through local state.
        DiscountBox(
            offer = offer,
            checking = billing.checkingCode,
            onApply = onApplyDiscount,
        )
        // An unavailable offer still lists the passes, but the note appears and the pay button
        // below is disabled.
        if (!offer.available) {
            ErrorNote(stringResource(R.string.subscription_checkout_unavailable))
        }
        // The pay label embeds the chosen pass's price, and the button passes only its productId
        // to onBuy.
        chosen?.let { pass ->
            PrimaryButton(
                text = stringResource(R.string.subscription_pass_pay, passPrice(pass.priceToman)),
                onClick = { onBuy(pass.productId) },
                modifier = Modifier.fillMaxWidth(),
                enabled = offer.available && !billing.busy,
                loading = billing.busy,
            )
        }
    }
}

/**
 * One pass drawn as a radio option. The selected state raises the background and border tint.
 * selectable with Role.RadioButton makes the whole row the tap target and reports it to
 * accessibility services as a radio button.
 */
@Composable
private fun PassRow(
    offer: PassOffer,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Locale-aware formatter, so the day count uses the active locale's digits.
    val format = rememberNumberFormat()
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(
                    if (selected) Brand.accent.copy(alpha = 0.12f) else Brand.glassFill,
                    shape,
                ).border(
                    1.dp,
                    if (selected) Brand.accent.copy(alpha = 0.55f) else Brand.hairline,
                    shape,
                ).selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The plural form is chosen from days converted to Int, while the displayed number is
        // formatted from days itself. For example, 30 days selects the plural for 30 and shows
        // "30" in locale digits.
        Text(
            pluralStringResource(R.plurals.subscription_pass_days, offer.days.toInt(), format.format(offer.days)),
            style = MaterialTheme.typography.bodyMedium,
            color = Brand.text,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
        )
        // The price column is end-aligned, so a struck list price sits directly above the current
        // price.
        Column(horizontalAlignment = Alignment.End) {
            // The struck-through list price is shown only when the offer carries one.
            offer.listPriceToman?.let { struck ->
                Text(
                    passPrice(struck),
                    style = MaterialTheme.typography.labelSmall,
                    color = Brand.textMuted,
                    textDecoration = TextDecoration.LineThrough,
                )
            }
            Text(
                passPrice(offer.priceToman),
                style = MaterialTheme.typography.bodyMedium,
                color = Brand.text,
            )
        }
    }
}

/**
 * The discount code entry: the applied code with a remove action, a toggle that opens the
 * field, or the field itself with any refusal below it.
 */
@Composable
private fun DiscountBox(
    offer: PassOfferResponse,
    checking: Boolean,
    onApply: (code: String) -> Unit,
) {
    // Whether the field is expanded; saveable, so it survives configuration changes like the draft
    // below.
    var open by rememberSaveable { mutableStateOf(false) }
    var draft by rememberSaveable { mutableStateOf("") }
    // A non-null applied code takes priority over both the toggle and the field.
    val applied = offer.discountCode
    when {
        // The applied code is wrapped in left-to-right isolate marks so it is not reordered in RTL
        // copy. Remove clears the local draft and sends an empty code to onApply.
        applied != null ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    stringResource(R.string.subscription_discount_applied, applied.ltr()),
                    style = MaterialTheme.typography.bodySmall,
                    color = Brand.onTint(Brand.success),
                    modifier = Modifier.weight(1f),
                )
                Text(
                    stringResource(R.string.subscription_discount_remove),
                    style = MaterialTheme.typography.bodySmall,
                    color = Brand.accent,
                    modifier =
                        Modifier
                            .clickable {
                                draft = ""
                                onApply("")
                            }.padding(vertical = 4.dp),
                )
            }
        // The toggle shows only while the field is closed and no refusal is pending. A refusal
        // forces the field open so its error stays visible.
        !open && offer.discountRefused == null ->
            Text(
                stringResource(R.string.subscription_discount_toggle),
                style = MaterialTheme.typography.bodySmall,
                color = Brand.accent,
                modifier =
                    Modifier
                        .clickable { open = true }
                        .padding(vertical = 4.dp),
            )
        else ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Input is truncated to DISCOUNT_CODE_INPUT_MAX characters as typed. The
                    // keyboard's Done action applies the draft only when it is not blank.
                    BrandField(
                        label = stringResource(R.string.subscription_discount_label),
                        value = draft,
                        onValueChange = { draft = it.take(DISCOUNT_CODE_INPUT_MAX) },
                        onAction = { if (draft.isNotBlank()) onApply(draft) },
                        modifier = Modifier.weight(1f),
                        imeAction = ImeAction.Done,
                    )
                    // The button is disabled for a blank draft or while a check is running, and
                    // shows loading during the check.
                    OutlineButton(
                        text = stringResource(R.string.subscription_discount_apply),
                        onClick = { onApply(draft) },
                        enabled = draft.isNotBlank() && !checking,
                        loading = checking,
                    )
                }
                // The refusal reason is mapped to localized copy; an unrecognized reason shows the
                // generic discount message.
                offer.discountRefused?.let { reason ->
                    ErrorNote(stringResource(discountRefusalText(reason)))
                }
            }
    }
}

/** Maps a discount refusal reason to the words shown for it. */
private fun discountRefusalText(reason: String): Int =
    when (reason) {
        "expired" -> R.string.subscription_discount_expired
        "used_up" -> R.string.subscription_discount_used_up
        "not_applicable" -> R.string.subscription_discount_not_applicable
        "invalid" -> R.string.subscription_discount_invalid
        // Any other reason.
        else -> R.string.subscription_discount_other
    }

/** A toman amount in the active locale's digits, labelled as toman. */
@Composable
private fun passPrice(amount: Long): String = stringResource(R.string.subscription_pass_price, rememberNumberFormat().format(amount))

/** An accent-tinted note for a payment in progress, which is not an error state. */
@Composable
private fun InfoNote(text: String) {
    // The tint matches the card shape and pairs text coloured for contrast on the accent tint with
    // a faint accent background.
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = Brand.onTint(Brand.accent),
        modifier =
            Modifier
                .fillMaxWidth()
                .background(Brand.accent.copy(alpha = 0.10f), Brand.cardShape)
                .padding(12.dp),
    )
}

/** Wraps the value in left-to-right isolate marks so it is not reordered in RTL text. */
private fun String.ltr(): String = "\u2066$this\u2069"

/** The account's plan and its short and weekly credit windows. */
@Composable
private fun CreditsCard(credits: CreditWindows) {
    // Only "paid" and "free" are localized; any other plan value is shown as received.
    val planLabel =
        when (credits.plan) {
            "paid" -> stringResource(R.string.profile_credits_plan_paid)
            "free" -> stringResource(R.string.profile_credits_plan_free)
            // An unknown plan is shown by its raw name.
            else -> credits.plan
        }
    // An end date is shown only for the paid plan.
    val planUntil =
        credits.planExpiresAt
            ?.takeIf { credits.plan == "paid" }
            ?.let { stringResource(R.string.profile_credits_plan_until, absoluteDate(it)) }
    // Shown only when credit windows are loaded. It lays out the plan beside the title, then one
    // meter per window.
    GlassCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The plan sits beside the title, right-aligned with its label.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        stringResource(R.string.profile_credits_title),
                        style = MaterialTheme.typography.titleSmall,
                        color = Brand.text,
                        modifier = Modifier.weight(1f),
                    )
                    Column(
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        SectionLabel(stringResource(R.string.profile_credits_plan))
                        Text(
                            planLabel,
                            style = MaterialTheme.typography.bodyMedium,
                            color = Brand.text,
                        )
                        planUntil?.let {
                            Text(
                                it,
                                style = MaterialTheme.typography.labelSmall,
                                color = Brand.textMuted,
                            )
                        }
                    }
                }
                Text(
                    stringResource(R.string.profile_credits_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = Brand.textMuted,
                )
            }
            // The short and weekly windows use the same meter, so both follow the same capped and
            // uncapped rules.
            WindowMeter(stringResource(R.string.profile_credits_short_window), credits.short)
            WindowMeter(stringResource(R.string.profile_credits_week_window), credits.week)
        }
    }
}

/**
 * Draws one credit window: a label with a used/limit pair or an uncapped text. When a limit exists
 * it also draws a rounded usage bar and a reset or idle line. Both turn to the danger colour once
 * used reaches the limit.
 */
@Composable
private fun WindowMeter(
    label: String,
    window: CreditWindow,
) {
    // The compact formatter keeps large credit counts short in the pair text.
    val format = rememberCompactNumberFormat()
    val limit = window.limit
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SectionLabel(label)
            Text(
                text =
                    // A null limit means the window is uncapped. The used/limit pair is
                    // bidi-isolated so it keeps its order in RTL text.
                    if (limit == null) {
                        stringResource(R.string.profile_credits_uncapped)
                    } else {
                        // The formatted pair, for example used then limit, is isolated so its two
                        // numbers keep their order inside RTL text.
                        bidiIsolate(stringResource(
                            R.string.profile_credits_pair,
                            format.format(window.used),
                            format.format(limit),
                        ))
                    },
                style = MaterialTheme.typography.bodySmall,
                color = Brand.textSoft,
            )
        }
        // An uncapped window gets no bar and no reset line, only the uncapped text above.
        if (limit != null) {
            // Example: 30 used of 120 gives 0.25. 150 used of 100 gives 1.5, which is clamped to
            // 1. A limit of 0 or less skips the division and shows a full bar.
            val fraction = if (limit > 0L) (window.used.toFloat() / limit).coerceIn(0f, 1f) else 1f
            // Reaching the limit exactly counts as spent. For example, 100 of 100 colours both the
            // bar and the reset line with the danger colour.
            val spent = window.used >= limit
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .background(Brand.hairline, CircleShape),
            ) {
                Box(
                    modifier =
                        Modifier
                            // Never drawn at width zero.
                            .fillMaxWidth(fraction.coerceAtLeast(MIN_METER_FILL))
                            .fillMaxHeight()
                            .background(if (spent) Brand.danger else Brand.accent, CircleShape),
                )
            }
            // Without a reset time the window is shown as idle.
            val resetsAt = window.resetsAt
            // When a reset text is produced it is placed into the resets template; the line takes
            // the danger colour once the window is spent.
            Text(
                text =
                    resetsAt?.let { resetsIn(it) }?.let { stringResource(R.string.profile_credits_resets, it) }
                        ?: stringResource(R.string.profile_credits_idle),
                style = MaterialTheme.typography.labelSmall,
                color = if (spent) Brand.danger else Brand.textMuted,
            )
        }
    }
}
