package ir.pelvidor.android.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.currencyLabel
import ir.pelvidor.android.ui.quoteSellerLabel
import ir.pelvidor.android.ui.rememberNumberFormat
import ir.pelvidor.wire.Attachment
import ir.pelvidor.wire.ChatMessage
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.ListingCondition
import ir.pelvidor.wire.PriceFreshness
import ir.pelvidor.wire.PriceQuote

/**
 * The plain text behind a message's share button.
 *
 * The message's own text comes first, then its price cards: when the message's
 * batch holds more than [BATCHED_AT] items, each product becomes one line;
 * otherwise every product gets a full block of its quotes.
 */
fun messageShareText(
    message: ChatMessage,
    labels: ShareLabels,
): String {
    val parts = buildList {
        // Blank text is dropped so the share never starts with an empty paragraph.
        message.text.trim().ifEmpty { null }?.let(::add)

        val products = message.attachments.filterIsInstance<Attachment.PriceQuotes>()
        if (products.isNotEmpty()) {
            // Digest only when the batch total exceeds BATCHED_AT, for example 6 items. A message
            // without a batch counts as 0 and always gets full blocks.
            val digest = (message.batch?.total ?: 0L) > BATCHED_AT
            add(
                if (digest) products.joinToString("\n") { digestLine(it, labels) }
                else products.joinToString("\n\n") { offerBlock(it, labels) }
            )
        }
    }
    // Text and cards are separated by a blank line. A message with neither yields an empty string.
    return parts.joinToString("\n\n")
}

/**
 * The subject that goes with a shared message: the product's name when the
 * message carries exactly one price card, otherwise none.
 */
fun messageShareSubject(message: ChatMessage): String? =
    message.attachments.filterIsInstance<Attachment.PriceQuotes>().singleOrNull()?.let(::productName)

/** One product, one line: its name and the lowest price in its cheapest pool. */
private fun digestLine(
    product: Attachment.PriceQuotes,
    labels: ShareLabels,
): String {
    // An empty pool gives no minimum, and the line falls back to the no-result label.
    val best = cheapestPool(product.quotes).minByOrNull { it.price }
        ?: return "${productName(product)} — ${labels.noResult}"

    return "${productName(product)} — ${labels.money(best)}"
}

/**
 * The product's name, then every quote: a header with price, seller and flags,
 * the listing facts, and the address and phone for in-person shops or the link
 * otherwise.
 */
private fun offerBlock(
    product: Attachment.PriceQuotes,
    labels: ShareLabels,
): String {
    // A product without quotes gets a single no-result line instead of a bare name.
    if (product.quotes.isEmpty()) return "${productName(product)} — ${labels.noResult}"
    val crowned = crownedQuotes(product.quotes)
    return (listOf(productName(product)) + product.quotes.map { quote ->
        val flags = buildList<String> {
            if (quote in crowned) add(labels.cheapest)
            if (quote.priceOutlier == true) add(labels.unusualPrice)
            if (quote.installment == true) add(labels.installment)
            if (quote.bait == true) add(labels.bait)
            if (quote.priceFreshness == PriceFreshness.OLD) add(labels.oldPrice)
            quote.condition?.let { add(labels.condition(it)) }
            if (quote.partner == true) add(labels.partner)
            if (quote.inPerson == true) add(labels.inPerson)
            listingNeighbourhood(quote)?.let { add(it) }
            // A blank city is dropped. An inferred city is wrapped in the "maybe" label.
            quote.shopCity?.trim()?.ifEmpty { null }?.let { city ->
                add(if (quote.shopCityInferred == true) labels.cityMaybe(city) else city)
            }
            // An unknown agency value adds neither the agency label nor the private-seller label.
            when (quote.listing?.agency) {
                true -> add(labels.agency)
                false -> add(labels.privateSeller)
                null -> {}
            }
            if (quote.listing?.verifiedInPerson == true) add(labels.verifiedInPerson)
            if (quote.listing?.photosNotOfProperty == true) add(labels.photosNotOfProperty)
        }.ifEmpty { null }
        val header = listOfNotNull(
            "• ${quote.title.trim()} — ${labels.money(quote)}",
            quoteSellerLabel(quote),
            flags?.joinToString(", "),
        ).joinToString(" · ")
        // In-person quotes show the address and only the first phone, each dropped when blank, so
        // a shop may end up with no contact line at all. Other quotes always show the link.
        val contact = if (quote.inPerson == true) {
            listOfNotNull(quote.shopAddress?.trim()?.ifEmpty { null }, quote.shopPhones?.firstOrNull()?.trim()?.ifEmpty { null })
        } else {
            listOf(quote.url)
        }
        (listOfNotNull(header, listingFactsLine(quote, labels.listing)) + contact)
            .joinToString("\n")
    }).joinToString("\n")
}

/**
 * A blank or missing title falls back to the trimmed query.
 */
private fun productName(product: Attachment.PriceQuotes): String =
    product.title?.trim().takeIf { !it.isNullOrEmpty() } ?: product.query.trim()

/** Every label the text version needs, resolved from resources. */
@Composable
fun shareLabels(): ShareLabels {
    val format = rememberNumberFormat()
    val irt = currencyLabel(Currency.IRT)
    val irr = currencyLabel(Currency.IRR)
    val usd = currencyLabel(Currency.USD)
    val eur = currencyLabel(Currency.EUR)
    val deposit = stringResource(R.string.quotes_deposit)
    val fullDeposit = stringResource(R.string.quotes_full_deposit)
    val perMonth = stringResource(R.string.quotes_per_month_suffix)
    val cityMaybe = stringResource(R.string.quotes_shop_city_maybe)
    val partner = stringResource(R.string.quotes_partner)
    val inPerson = stringResource(R.string.quotes_in_person)
    val conditionNew = stringResource(R.string.condition_new)
    val conditionLikeNew = stringResource(R.string.condition_like_new)
    val conditionUsed = stringResource(R.string.condition_used)
    val cheapest = stringResource(R.string.quotes_cheapest)
    val unusualPrice = stringResource(R.string.quotes_unusual_price)
    val installment = stringResource(R.string.quotes_installment)
    val bait = stringResource(R.string.quotes_bait)
    val agency = stringResource(R.string.quotes_listing_agency)
    val privateSeller = stringResource(R.string.quotes_listing_private_seller)
    val verifiedInPerson = stringResource(R.string.quotes_listing_verified)
    val photosNotOfProperty = stringResource(R.string.quotes_listing_photos_not_of_property)
    val oldPrice = stringResource(R.string.freshness_old)
    val noResult = stringResource(R.string.batch_no_result)
    val listing = listingLabels()
    // The lambda is rebuilt only when one of these keys changes, so ShareLabels keeps the same
    // money function across recompositions.
    val money = remember(irt, irr, usd, eur, format, fullDeposit, deposit, perMonth) {
        { quote: PriceQuote ->
            val currency = when (quote.currency) {
                Currency.IRT -> irt
                Currency.IRR -> irr
                Currency.USD -> usd
                Currency.EUR -> eur
            }
            val price = "${format.format(quote.price)} $currency"
            // No monthly rent means a full deposit; otherwise a deposit plus the monthly part.
            when (val monthly = quote.monthlyPrice) {
                null -> price
                // With monthly 20 and price 500, the text reads deposit label, "500", currency, "
                // + 20", currency and per-month suffix. With monthly 0, it reads the price
                // followed by the full-deposit label in brackets.
                0L -> "$price ($fullDeposit)"
                else -> "$deposit $price + ${format.format(monthly)} $currency$perMonth"
            }
        }
    }
    val condition = remember(conditionNew, conditionLikeNew, conditionUsed) {
        { value: ListingCondition ->
            when (value) {
                ListingCondition.NEW -> conditionNew
                ListingCondition.LIKE_NEW -> conditionLikeNew
                ListingCondition.USED -> conditionUsed
            }
        }
    }
    // The resource is used as a format string, with the city as its only argument.
    val cityMaybeLabel = remember(cityMaybe) {
        { city: String -> cityMaybe.format(city) }
    }
    return ShareLabels(
        cheapest = cheapest,
        unusualPrice = unusualPrice,
        installment = installment,
        bait = bait,
        agency = agency,
        privateSeller = privateSeller,
        verifiedInPerson = verifiedInPerson,
        photosNotOfProperty = photosNotOfProperty,
        oldPrice = oldPrice,
        noResult = noResult,
        money = money,
        condition = condition,
        partner = partner,
        cityMaybe = cityMaybeLabel,
        inPerson = inPerson,
        listing = listing,
    )
}

/** Past this many items in a batch, a message's price cards shrink to one line each. */
private const val BATCHED_AT = 5L
