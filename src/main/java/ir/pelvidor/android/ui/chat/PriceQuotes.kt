package ir.pelvidor.android.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.Badge
import ir.pelvidor.android.ui.MutedCard
import ir.pelvidor.android.ui.OUTLIER_ALPHA
import ir.pelvidor.android.ui.SectionLabel
import ir.pelvidor.android.ui.SuccessNote
import ir.pelvidor.android.ui.absoluteDate
import ir.pelvidor.android.ui.clickableIf
import ir.pelvidor.android.ui.currencyLabel
import ir.pelvidor.android.ui.isAggregatorOwnHost
import ir.pelvidor.android.ui.quoteSellerLabel
import ir.pelvidor.android.ui.rememberNumberFormat
import ir.pelvidor.android.ui.relativeTime
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.android.ui.theme.ChatType
import ir.pelvidor.chat.normalizeWatchQuery
import ir.pelvidor.wire.Attachment
import ir.pelvidor.wire.ListingCondition
import ir.pelvidor.wire.PriceFreshness
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.QuoteMatch

// Row opacity for a bait listing.
private const val BAIT_ALPHA = 0.75f

/**
 * Price quotes panel: a header, one row per quote, an optional add-to-watchlist affordance and
 * a note when the result set is partial.
 */
@Composable
fun PriceQuotesPanel(
    attachment: Attachment.PriceQuotes,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
    affordance: WatchAffordance? = null,
) {
    // Recomputed only when the attachment's quote list changes.
    val crowned = remember(attachment.quotes) { crownedQuotes(attachment.quotes) }
    // The cheapest quote of the same pool the crown is won from; it seeds the watch button.
    val baseline = remember(attachment.quotes) { cheapestPool(attachment.quotes).minByOrNull { it.price } }
    val numbers = rememberNumberFormat()
    val labels = listingLabels()
    // "Updated X ago" for the panel, from the newest quote's fetch time.
    val updated = attachment.quotes.maxOfOrNull { it.fetchedAt }?.let { relativeTime(it) }
    MutedCard(modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SectionLabel(attachment.title ?: stringResource(R.string.quotes_title))
                Text(
                    listOfNotNull(
                        stringResource(R.string.quotes_offers, numbers.format(attachment.quotes.size)),
                        updated,
                    ).joinToString(" · "),
                    color = Brand.textMuted, style = ChatType.meta,
                )
            }
            if (attachment.query.isNotBlank()) {
                Text(
                    attachment.query, color = Brand.textFaint, style = ChatType.meta,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            attachment.searchedQuery?.let {
                Text(
                    stringResource(R.string.quotes_searched_for, it), color = Brand.textFaint,
                    style = ChatType.meta, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (quote in attachment.quotes) {
                    // Membership uses equality, so the crowned list must be built from this same
                    // quote list.
                    QuoteRow(quote, isCheapest = crowned.contains(quote), onOpen = onOpen, labels = labels)
                }
            }
            // Offered only when the runtime supplied a watch category, there is a baseline price,
            // and the panel carries the query that produced it.
            val watchCategory = attachment.watchCategory
            if (affordance != null && watchCategory != null && baseline != null && attachment.query.isNotBlank()) {
                // An identical normalized query already in the watchlist means it is already watched.
                val alreadyWatched = remember(attachment.query, affordance.watchedQueries) {
                    val normalized = normalizeWatchQuery(attachment.query)
                    // A query that normalizes to nothing never counts as watched, so the button
                    // still shows.
                    normalized.isNotEmpty() && normalized in affordance.watchedQueries
                }
                if (alreadyWatched) {
                    SuccessNote(stringResource(R.string.watch_already), Modifier.padding(top = 2.dp))
                } else {
                    WatchPriceButton(
                        query = attachment.query,
                        baseline = baseline.price,
                        currency = baseline.currency,
                        category = watchCategory,
                        affordance = affordance,
                        modifier = Modifier.padding(top = 2.dp),
                        quotes = attachment.quotes,
                    )
                }
            }
            // A null partial is treated as false, so no note is shown.
            if (attachment.partial == true) {
                Text(
                    stringResource(R.string.quotes_partial),
                    color = Brand.themed(Brand.warning.copy(alpha = 0.75f), Brand.warning),
                    style = ChatType.meta,
                )
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun QuoteRow(quote: PriceQuote, isCheapest: Boolean, onOpen: (String) -> Unit, labels: ListingLabels) {
    val shape = RoundedCornerShape(14.dp)
    val numbers = rememberNumberFormat()
    // The cheapest offers tint green so the eye lands on the best deal instantly.
    val fill = if (isCheapest) Brand.success.copy(alpha = 0.06f) else Brand.rowFill
    val edge = if (isCheapest) Brand.success.copy(alpha = 0.35f) else Brand.hairlineSoft
    // An in-person shop row opens nothing itself; its phone numbers are tappable instead.
    val tappable = quote.inPerson != true
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Outliers and bait stay visible, just de-emphasised.
            .alpha(if (quote.priceOutlier == true) OUTLIER_ALPHA else if (quote.bait == true) BAIT_ALPHA else 1f)
            .background(fill, shape)
            .border(1.dp, edge, shape)
            .clickableIf(tappable) { onOpen(quote.url) }
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // TOP — image · (title, then seller + availability, shop details, listing facts).
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Thumbnail(quote.image)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    quote.title, color = Brand.text, style = ChatType.cardTitle,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    quoteSellerLabel(quote)?.let {
                        Text(
                            it, color = Brand.textMuted, style = ChatType.meta,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                    }
                    if (quote.inStock == false) {
                        Text(
                            stringResource(R.string.quotes_out_of_stock),
                            color = Brand.themed(Brand.warning.copy(alpha = 0.8f), Brand.warning),
                            style = ChatType.meta, maxLines = 1,
                        )
                    }
                }
                // In-person shop: its street address (may wrap) + tappable phone numbers,
                // written LTR so digits don't flip inside the surrounding Persian text.
                if (quote.inPerson == true) {
                    // A blank address is skipped rather than drawn as an empty line.
                    quote.shopAddress?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            it, color = Brand.textMuted, style = ChatType.meta,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    val callAction = stringResource(R.string.quotes_call)
                    for (phone in quote.shopPhones.orEmpty()) {
                        // A number too short to dial is left out.
                        val uri = dialUri(phone) ?: continue
                        Text(
                            phone, color = Brand.accent,
                            style = ChatType.meta.copy(textDirection = TextDirection.Ltr),
                            modifier = Modifier.clickable(onClickLabel = callAction) { onOpen(uri) },
                        )
                    }
                }
                listingFactsLine(quote, labels)?.let {
                    Text(
                        it, color = Brand.textMuted, style = ChatType.meta,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
                // Why a row was flagged as bait.
                if (quote.bait == true) {
                    Text(
                        stringResource(baitReasonLabel(quote.baitReason)),
                        color = BAIT_TINT, style = ChatType.meta,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // BOTTOM — badges · price.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            FlowRow(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Shown first, so the best-deal badge leads the row.
                if (isCheapest) Badge(stringResource(R.string.quotes_cheapest), Brand.success)
                // Badge order here is the order in which badges appear and wrap.
                if (quote.priceOutlier == true) Badge(stringResource(R.string.quotes_unusual_price), Brand.warning)
                if (quote.installment == true) Badge(stringResource(R.string.quotes_installment), INSTALLMENT_TINT)
                if (quote.bait == true) Badge(stringResource(R.string.quotes_bait), BAIT_TINT)
                // The site label is redundant on the aggregator's own host.
                quote.site.takeIf { it.isNotEmpty() && !isAggregatorOwnHost(it) }
                    ?.let { Badge(it, SITE_TINT, shape = RoundedCornerShape(5.dp)) }
                if (quote.partner == true) Badge(stringResource(R.string.quotes_partner), PARTNER_TINT)
                quote.condition?.let { Badge(stringResource(conditionLabel(it)), conditionTint(it)) }
                quote.match?.let { Badge(stringResource(matchLabel(it)), matchTint(it)) }
                quote.priceFreshness?.let { Badge(stringResource(freshnessLabel(it)), freshnessTint(it)) }
                if (quote.inPerson == true) Badge(stringResource(R.string.quotes_in_person), IN_PERSON_TINT)
                listingNeighbourhood(quote)?.let { Badge(it, CITY_TINT) }
                // A city the runtime inferred reads softer than a declared one.
                quote.shopCity?.let {
                    // A null shopCityInferred counts as declared and takes the stronger tint.
                    Badge(it, if (quote.shopCityInferred == true) CITY_TINT_INFERRED else CITY_TINT)
                }
                // Estate-agent listing vs. private seller; nothing when unknown.
                when (quote.listing?.agency) {
                    true -> Badge(stringResource(R.string.quotes_listing_agency), LISTING_FACT_TINT)
                    false -> Badge(stringResource(R.string.quotes_listing_private_seller), LISTING_FACT_TINT)
                    null -> Unit
                }
                if (quote.listing?.verifiedInPerson == true) {
                    Badge(stringResource(R.string.quotes_listing_verified), VERIFIED_TINT)
                }
                if (quote.listing?.photosNotOfProperty == true) {
                    Badge(stringResource(R.string.quotes_listing_photos_not_of_property), LISTING_FACT_TINT)
                }
                // Plain text rather than a badge, placed in the same flow so that it wraps with
                // the badges.
                quote.priceUpdatedAt?.let {
                    Text(stringResource(R.string.quotes_price_updated, absoluteDate(it)), color = Brand.textFaint, style = ChatType.meta)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        numbers.format(quote.price), color = if (isCheapest) Brand.success else Brand.text,
                        style = ChatType.price,
                    )
                    Text(currencyLabel(quote.currency), color = Brand.textMuted, style = ChatType.meta)
                }
                // Rentals carry a monthly figure; zero means the price above is a full deposit.
                quote.monthlyPrice?.let { monthly ->
                    val label =
                        if (monthly == 0L) {
                            stringResource(R.string.quotes_full_deposit)
                        } else {
                            stringResource(R.string.quotes_monthly_rent, numbers.format(monthly), currencyLabel(quote.currency))
                        }
                    Text(label, color = Brand.textMuted, style = ChatType.meta)
                }
            }
        }
    }
}

@Composable
private fun Thumbnail(image: String?) {
    val shape = RoundedCornerShape(10.dp)
    // The clip comes after the background and border, so it rounds the image's corners to the same
    // 10dp shape.
    Box(
        Modifier
            .size(52.dp)
            .background(Brand.glassFill, shape)
            .border(1.dp, Brand.hairlineSoft, shape)
            .clip(shape),
    ) {
        // A quote with no image keeps the empty tile.
        image?.let {
            // The image fills the full 52dp tile and is cropped rather than letterboxed.
            AsyncImage(
                model = it, contentDescription = null,
                modifier = Modifier.size(52.dp), contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * An exhaustive when over the enum, so adding a ListingCondition constant will not compile until
 * it gets a label here and a tint below.
 */
private fun conditionLabel(value: ListingCondition): Int = when (value) {
    ListingCondition.NEW -> R.string.condition_new
    ListingCondition.LIKE_NEW -> R.string.condition_like_new
    ListingCondition.USED -> R.string.condition_used
}

/**
 * Exhaustive over PriceFreshness, so a new constant also needs a branch in freshnessTint.
 */
private fun freshnessLabel(value: PriceFreshness): Int = when (value) {
    PriceFreshness.UP_TO_DATE -> R.string.freshness_up_to_date
    PriceFreshness.OLD -> R.string.freshness_old
}

/**
 * Exhaustive over QuoteMatch, so a new constant also needs a branch in matchTint.
 */
private fun matchLabel(value: QuoteMatch): Int = when (value) {
    QuoteMatch.EXACT -> R.string.match_exact
    QuoteMatch.VARIANT -> R.string.match_variant
    QuoteMatch.RELATED -> R.string.match_related
}

// Badge tints, each resolved through Brand.themed.
private val SITE_TINT: Color
    /**
     * Same pair as LISTING_FACT_TINT and the USED condition tint, so these badges look alike.
     */
    @Composable get() = Brand.themed(Color(0xFFD4D4D8), Color(0xFF3F3F46))
private val PARTNER_TINT: Color
    @Composable get() = Brand.themed(Color(0xFF5EEAD4), Color(0xFF0F766E))
private val BAIT_TINT: Color
    @Composable get() = Brand.themed(Color(0xFFFDA4AF), Color(0xFFBE123C))
private val CITY_TINT: Color
    @Composable get() = Brand.themed(Color(0xFFC4B5FD), Color(0xFF6D28D9))
private val CITY_TINT_INFERRED: Color
    /**
     * Both colors of this pair differ from CITY_TINT's pair, so an inferred city reads differently
     * from a declared one in either theme.
     */
    @Composable get() = Brand.themed(Color(0xFF9C8FD0), Color(0xFF8B5CF6))
// In-person shop and in-person verified listing.
private val IN_PERSON_TINT: Color
    @Composable get() = Brand.themed(Color(0xFF7DD3FC), Color(0xFF0369A1))
private val VERIFIED_TINT: Color
    /**
     * Same pair as PARTNER_TINT and the UP_TO_DATE freshness tint.
     */
    @Composable get() = Brand.themed(Color(0xFF5EEAD4), Color(0xFF0F766E))
// Listing facts: agency identity, private seller, photos not of the property.
private val LISTING_FACT_TINT: Color
    @Composable get() = Brand.themed(Color(0xFFD4D4D8), Color(0xFF3F3F46))
// Unknown or missing bait reasons fall back to the generic label.
private fun baitReasonLabel(reason: String?): Int = when (reason) {
    "elsewhere" -> R.string.quotes_bait_reason_elsewhere
    "catalogue" -> R.string.quotes_bait_reason_catalogue
    "price" -> R.string.quotes_bait_reason_price
    "teaser" -> R.string.quotes_bait_reason_teaser
    else -> R.string.quotes_bait_reason_other
}
private val INSTALLMENT_TINT: Color
    @Composable get() = Brand.themed(Color(0xFFFDBA74), Color(0xFFC2410C))
// Item condition — a like-new item is a different offer from a used one at the same price.
@Composable
private fun conditionTint(value: ListingCondition): Color = when (value) {
    ListingCondition.NEW -> Brand.themed(Color(0xFF7DD3FC), Color(0xFF0369A1))
    ListingCondition.LIKE_NEW -> Brand.themed(Color(0xFFBAE6FD), Color(0xFF075985))
    ListingCondition.USED -> Brand.themed(Color(0xFFD4D4D8), Color(0xFF3F3F46))
}
// How closely a quote matches the query; `related` gets a quiet plain tint.
@Composable
private fun matchTint(value: QuoteMatch): Color = when (value) {
    QuoteMatch.EXACT -> Brand.themed(Color(0xFF6EE7B7), Color(0xFF047857))
    QuoteMatch.VARIANT -> Brand.themed(Color(0xFFA5B4FC), Color(0xFF4338CA))
    // Not passed through Brand.themed, so RELATED keeps this one color in both themes.
    QuoteMatch.RELATED -> Color(0xFF71717A)
}
// How current the quoted price is — an OLD price reads as aged.
@Composable
private fun freshnessTint(value: PriceFreshness): Color = when (value) {
    PriceFreshness.UP_TO_DATE -> Brand.themed(Color(0xFF5EEAD4), Color(0xFF0F766E))
    // Like RELATED, an OLD price keeps one color in both themes.
    PriceFreshness.OLD -> Color(0xFF71717A)
}

/**
 * A `tel:` URI for a shop phone number: ASCII, Persian and Arabic-Indic digits are kept as ASCII,
 * a leading `+` is kept, everything else is dropped. Null when fewer than four digits remain.
 */
fun dialUri(phone: String): String? {
    val dialable = buildString {
        // The index is taken after trimming, so a plus sign after leading spaces is still kept. In
        // "(+1) 234" the '(' holds index 0, so that plus sign is dropped.
        phone.trim().forEachIndexed { index, c ->
            when (c) {
                in '0'..'9' -> append(c)
                in '\u06F0'..'\u06F9' -> append(c - 1728)
                in '\u0660'..'\u0669' -> append(c - 1584)
                '+' -> if (index == 0) append(c)
            }
        }
    }
    // Only digits are counted, never the plus sign. "+123" gives null, and " ۰۱۲-۳ " gives
    // "tel:0123".
    return if (dialable.count { it.isDigit() } >= 4) "tel:$dialable" else null
}

/** Is this quote's price a cached snapshot (`priceCached` true) or served from the aggregator's own host? */
fun isCachedPrice(q: PriceQuote): Boolean =
    q.priceCached == true || isAggregatorOwnHost(q.site)

/**
 * The pool the cheapest can be won from — shared by the [crownedQuotes] badge and the watch
 * baseline. Excludes price-model lines (`monthlyPrice` set or `installment`) and price outliers
 * and bait. Then narrows, in order, to non-OLD prices, to exact matches and to non-cached prices,
 * each step falling back to the previous pool when it would leave nothing.
 */
fun cheapestPool(quotes: List<PriceQuote>): List<PriceQuote> {
    // Rental and installment lines quote a price that is not a one-off figure, so they never
    // compete with plain offers, even as a fallback.
    val eligible = quotes.filter { it.monthlyPrice == null && it.installment != true }
    // This step has no fallback. If every eligible quote is an outlier or bait, the pool is empty,
    // so there is no crown and no watch baseline.
    val reliable = eligible.filter { it.priceOutlier != true && it.bait != true }
    // Each narrowing step keeps the previous pool when it would leave nothing. If every reliable
    // quote is OLD, the OLD ones stay in the running.
    val freshOnly = reliable.filter { it.priceFreshness != PriceFreshness.OLD }.ifEmpty { reliable }
    val asked = freshOnly.filter { it.match == QuoteMatch.EXACT }.ifEmpty { freshOnly }
    // Cached prices are dropped last, so an exact, fresh but cached quote still beats a fresh
    // cached-free variant. The exact-match step runs first.
    return asked.filter { !isCachedPrice(it) }.ifEmpty { asked }
}

/** The offers tied at the lowest [cheapestPool] price. Empty unless there's a real comparison
 * (2+ quotes) — a lone quote is trivially "the cheapest" — and at least one quote isn't RELATED. */
fun crownedQuotes(quotes: List<PriceQuote>): List<PriceQuote> {
    // This counts all quotes, not the pool. With two quotes where one is an installment, the pool
    // holds one quote and that quote is still crowned.
    if (quotes.size < 2) return emptyList()
    // If every quote is RELATED, nothing is crowned, however many offers there are.
    if (quotes.any { it.match != QuoteMatch.RELATED }) {
        val pool = cheapestPool(quotes)
        val lowest = pool.minOfOrNull { it.price } ?: return emptyList()
        // Ties are all crowned. Two pool quotes at 100 and one at 120 give two crowned rows.
        return pool.filter { it.price == lowest }
    }
    return emptyList()
}
