package ir.pelvidor.android.ui.watches

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.BrandIcons
import ir.pelvidor.android.ui.clickableIf
import ir.pelvidor.android.ui.isAggregatorOwnHost
import ir.pelvidor.android.ui.quoteSellerLabel
import ir.pelvidor.android.ui.rememberNumberFormat
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.android.ui.theme.ChatType
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceWatchMode

/**
 * The "price-watch mode" chooser: two tiles, one for following the whole market
 * and one for following seller pages.
 */
@Composable
fun WatchModeChoice(
    value: PriceWatchMode,
    onChange: (PriceWatchMode) -> Unit,
    modifier: Modifier = Modifier,
    /** Shown in the page-mode body when set. */
    site: String? = null,
    /** Number of sellers to pick from; a positive value switches the page-mode body
     *  to the "pick which to follow" line. */
    count: Int? = null,
    /** Replaces the page-mode note when set and marks that tile as unavailable. */
    note: String? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The market tile is never constrained.
        ModeCard(
            selected = value == PriceWatchMode.MARKET,
            onClick = { onChange(PriceWatchMode.MARKET) },
            icon = BrandIcons.marketSearch,
            title = stringResource(R.string.watch_mode_market_title),
            body = stringResource(R.string.watch_mode_market_body),
            note = stringResource(R.string.watch_mode_market_note),
        )
        ModeCard(
            selected = value == PriceWatchMode.PAGE,
            onClick = { onChange(PriceWatchMode.PAGE) },
            icon = BrandIcons.shopPin,
            title = stringResource(R.string.watch_mode_page_title),
            body =
                site
                    ?.let { stringResource(R.string.watch_mode_page_body_at, it) }
                    ?: count
                        ?.takeIf { it > 0 }
                        ?.let {
                            stringResource(
                                R.string.watch_mode_page_body_pick,
                                rememberNumberFormat().format(it),
                            )
                        } ?: stringResource(R.string.watch_mode_page_body),
            note = note ?: stringResource(R.string.watch_mode_page_note),
            // A caller-supplied note means this mode can't be used: the tile fades
            // and stops reacting to taps.
            constrained = note != null,
        )
    }
}

@Composable
private fun ModeCard(
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector,
    title: String,
    body: String,
    note: String,
    constrained: Boolean = false,
) {
    val shape = RoundedCornerShape(10.dp)
    val iconTint = if (selected) Brand.primary else Brand.textMuted
    // A constrained tile is dimmed to 45% and its click handler is disabled. The selected styling
    // still applies, so a constrained tile can still show as chosen.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .alpha(if (constrained) 0.45f else 1f)
                .background(
                    if (selected) Brand.primary.copy(alpha = 0.14f) else Brand.rowFill,
                    shape,
                )
                .border(
                    if (selected) 1.5.dp else 1.dp,
                    if (selected) Brand.primary.copy(alpha = 0.75f) else Brand.hairline,
                    shape,
                ).clickableIf(!constrained, onClick)
                .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier =
                Modifier
                    .background(
                        if (selected) Brand.primary.copy(alpha = 0.25f) else Brand.hairline,
                        RoundedCornerShape(8.dp),
                    ).padding(6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Icon(
                icon,
                null,
                Modifier.size(16.dp),
                tint = iconTint,
            )
        }
        Column(
            Modifier,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                title,
                color = Brand.text,
                fontWeight = FontWeight.Bold,
                style = ChatType.meta,
            )
            Text(body, color = Brand.textMuted, style = ChatType.meta)
            Text(note, color = Brand.textFaint, style = ChatType.meta)
        }
    }
}

/**
 * The "which seller to follow" picker: one row per quote with seller, title and
 * price; tapping a row selects that quote. The selected row is matched by URL.
 */
@Composable
fun WatchSellerPicker(
    quotes: List<PriceQuote>,
    selected: PriceQuote?,
    onSelect: (PriceQuote) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One formatter is shared by every row.
    val nf = rememberNumberFormat()
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                // Cap the list height and scroll in place so long offer lists don't
                // push the content below it off-screen.
                .heightIn(max = 168.dp)
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        quotes.forEach { quote ->
            val on = quote.url == selected?.url
            // Falls back to the raw site when there is no seller label.
            val seller = quoteSellerLabel(quote) ?: quote.site
            val amountColor = if (on) Brand.primary else Brand.textMuted
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(
                        if (on) Brand.primary.copy(alpha = 0.14f) else Brand.rowFill,
                        RoundedCornerShape(9.dp),
                    ).border(
                        1.dp,
                        if (on) Brand.primary.copy(alpha = 0.65f) else Brand.hairline,
                        RoundedCornerShape(9.dp),
                    ).clickableIf(true) {
                        // Tapping the already selected row calls onSelect again with the same
                        // quote, and does not clear the selection.
                        onSelect(quote)
                    }.padding(horizontal = 9.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    Text(
                        seller,
                        color = if (on) Brand.text else Brand.textSoft,
                        maxLines = 1,
                        style = ChatType.meta,
                    )
                    // The listing title tells apart offers from the same seller.
                    Text(
                        quote.title,
                        color = Brand.textFaint,
                        maxLines = 1,
                        style = ChatType.meta,
                    )
                }
                Text(
                    nf.format(quote.price),
                    color = amountColor,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = ChatType.meta,
                )
            }
        }
    }
}

/**
 * Quotes that can be followed: not price outliers, with a page URL, a positive
 * price, and not hosted on the aggregator's own site.
 */
fun watchableQuotes(quotes: List<PriceQuote>): List<PriceQuote> =
    quotes.filter { it.priceOutlier != true && !it.url.isBlank() && it.price > 0L && !isAggregatorOwnHost(it.site) }

/**
 * The watch flow's commit button. While system animations are on, a radar ring
 * pulses around the icon and a sheen sweeps across the button.
 */
@Composable
fun WatchCta(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A 999 dp corner is clamped to half the height, which gives the button a pill shape at any
    // size.
    val shape = RoundedCornerShape(999.dp)
    val animate = animationsEnabled()
    // The animate branch is fixed by the remembered value, so the conditional transition calls
    // keep the same shape across recompositions.
    val radar: Float? =
        if (animate) {
            val transition = rememberInfiniteTransition(label = "watch-cta")
            transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec =
                    infiniteRepeatable(
                        keyframes {
                            // The ring grows over 2600 ms, then holds at 1 (fully transparent) for
                            // 800 ms. That hold is the pause between pulses.
                            durationMillis = 3400
                            0f at 0
                            1f at 2600
                            1f at 3400
                        },
                        RepeatMode.Restart,
                    ),
                label = "radar",
            ).value
        } else {
            null
        }
    val sheen: Float? =
        if (animate) {
            rememberInfiniteTransition(label = "watch-sheen").animateFloat(
                initialValue = -1f,
                targetValue = 2f,
                animationSpec =
                    infiniteRepeatable(
                        tween(4500, easing = LinearEasing),
                        RepeatMode.Restart,
                    ),
                label = "sheen",
            ).value
        } else {
            null
        }
    Row(
        modifier
            .background(Brand.primaryButton, shape)
            .border(1.dp, Brand.accent.copy(alpha = 0.45f), shape)
            .clip(shape)
            .drawBehind {
                // With animations off, sheen is null and nothing extra is drawn.
                if (sheen != null) {
                    // A band 45% of the width travels from off the left edge to off the right.
                    val band = size.width * 0.45f
                    // The sheen runs from -1 to 2, but the band is on the button only while it is
                    // between 0 and 1. At 0 the band sits just off the left edge (x = -band). At 1
                    // it sits just off the right edge (x = width). The other two thirds of each
                    // 4500 ms cycle leave the band off the button, giving a 1500 ms sweep and a
                    // 3000 ms pause. For a 200 px button the band is 90 px and x moves from -90 to
                    // 200.
                    val x = sheen * (size.width + band) - band
                    // The gradient keeps the band's true x. The rect is only clamped so it never
                    // starts left of the button, so a band entering from the left shows just its
                    // trailing part; the clip to the pill keeps the rest inside the button.
                    drawRect(
                        brush =
                            Brush.horizontalGradient(
                                listOf(Color.Transparent, Color.White.copy(alpha = 0.18f), Color.Transparent),
                                startX = x,
                                endX = x + band,
                            ),
                        topLeft = Offset(x.coerceAtLeast(0f), 0f),
                        size = Size(band.coerceAtMost(size.width), size.height),
                    )
                }
            }.clickableIf(true, onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring is drawn in its own box placed before the icon, so it stacks under the icon.
        Box(contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .size(16.dp)
                    .drawBehind {
                        if (radar != null) {
                            // The ring grows past the icon and fades out as it expands.
                            val radius = size.minDimension / 2f * (1.3f * radar + 0.7f)
                            drawCircle(
                                color = Color.White.copy(alpha = (1f - radar) * 0.85f),
                                radius = radius,
                                style = Stroke(1.dp.toPx()),
                            )
                        }
                    },
            )
            Icon(BrandIcons.tagDrop, null, Modifier.size(16.dp), tint = Color.White)
        }
        Text(
            text,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = ChatType.meta,
        )
    }
}

/** False when the system animator duration scale is set to zero. */
@Composable
private fun animationsEnabled(): Boolean {
    val context = LocalContext.current
    val resolver = context.contentResolver
    return remember(resolver) {
        // A missing setting counts as enabled. The value is remembered per resolver, so changing
        // the scale while this is shown has no effect until it is composed again.
        Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
    }
}
