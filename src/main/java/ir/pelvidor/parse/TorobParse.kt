package ir.pelvidor.parse

import ir.pelvidor.text.makeScorer
import ir.pelvidor.text.normalize
import ir.pelvidor.text.parsePriceDate
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.time.Instant

// Torob parsers: search ranking, per-product and in-city offers, redirector and contact-info handling.
// These are pure value→value functions; fetching happens elsewhere.

private const val CONTACT_HOST = "api.torob.com"
private const val CONTACT_PATH = "/v4/product-in-store/contact-info/"
private val TOROB_BASE = "https://torob.com".toHttpUrl()

// A leading "در" particle followed by whitespace.
private val LEADING_DAR = Regex("^[ \\t\\n\\u000B\\u000C\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*\u062f\u0631[ \\t\\n\\u000B\\u000C\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+")

// A bare shop count ("<n> فروشگاه"), which is not a shop name.
private val SHOP_COUNT = Regex("^\\d+[ \\t\\n\\u000B\\u000C\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*\u0641\u0631\u0648\u0634\u06af\u0627\u0647$")
/**
 * The (^|\.) anchor matches torob.com and its subdomains but not a host like "nottorob.com".
 */
private val TOROB_HOST = Regex("(^|\\.)torob\\.com$")
/**
 * One to 64 ASCII letters, digits or hyphens. These need no escaping in a path, query or fragment.
 */
private val LISTING_KEY = Regex("^[0-9A-Za-z-]{1,64}$")
private val WHITESPACE_RUN = Regex("[ \\t\\n\\u000B\\u000C\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+")
private val TRAILING_ELLIPSIS = Regex("[ \\t\\n\\u000B\\u000C\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*(?:\\.{3,}|\u2026)$")

// ---- shopNameFromText ------------------------------------------------------------------------

// Strip the leading "در" particle; null if blank or a store count (which is not a shop name).
fun shopNameFromText(s: String?): String? {
    if (s == null) return null
    // The pattern is anchored, so only a leading "در" is removed and a later one stays.
    val trimmed = s.replace(LEADING_DAR, "").trim()
    if (trimmed.isEmpty()) return null
    // The count check runs on the normalized text, but the un-normalized trimmed text is what is
    // returned.
    if (SHOP_COUNT.containsMatchIn(normalize(trimmed))) return null
    return trimmed
}

// ---- rankSearchResults -----------------------------------------------------------------------

// Surface only token-overlapping results, falling back to all priced results only when none overlap.
// Sort by overlap desc, organic before adv, then original order.
fun rankSearchResults(results: List<TorobSearchResult>, query: String, now: String): List<RankedProduct> {
    val scorer = makeScorer(query)
    val scored = results.mapIndexed { index, r ->
        Triple(r, index, scorer.tokenScore(r.name1.orEmpty()))
    }
    // Drop rows without a price: there is nothing to quote.
    val priced = scored.filter { (r, _, _) -> (r.price ?: 0L) > 0L }
    // When at least one priced result shares a token with the query, the non-overlapping ones are
    // dropped. Only when none overlap are all priced results kept, so an unrelated query still
    // lists something.
    val base = if (priced.any { it.third > 0 }) priced.filter { it.third > 0 } else priced
    // The index tiebreak keeps the input order among equal rows. For example, scores 2, 2, 1 with
    // the first row an ad come out as row 2, row 1, row 3.
    val sorted = base.sortedWith(
        compareByDescending<Triple<TorobSearchResult, Int, Int>> { it.third }
            .thenBy { if (it.first.isAdv == true) 1 else 0 }
            .thenBy { it.second },
    )
    return sorted.map { (r, _, _) ->
        val url = resolveOn(TOROB_BASE, r.webClientAbsoluteUrl)
        val name = (r.name1 ?: "").take(300)
        val image = httpOrHttpsImage(r.imageUrl)
        RankedProduct(
            randomKey = r.randomKey,
            name = name,
            image = image,
            isAdv = r.isAdv == true,
            summary = url?.let {
                PriceQuote(
                    source = PriceQuoteSource.TOROB,
                    site = "torob.com",
                    title = name,
                    price = r.price ?: 0L,
                    currency = Currency.IRT,
                    url = it,
                    fetchedAt = now,
                    siteName = shopNameFromText(r.shopText),
                    image = image,
                )
            },
        )
    }
}

// ---- offerToQuote (the Torob per-product shop offer) -----------------------------------------

// One per-product shop offer → PriceQuote. siteName = the trimmed shopName.
// Zero price / unavailable / price-unreliable → null; pageUrl that isn't http(s) → null (never throw).
fun offerToQuote(offer: TorobOffer, base: TorobBase, now: String): PriceQuote? {
    if ((offer.price ?: 0L) <= 0L) return null
    if (offer.availability == false) return null
    if (offer.isPriceUnreliable == true) return null
    val url = offer.pageUrl ?: return null
    if (!url.startsWith("http://") && !url.startsWith("https://")) return null
    return PriceQuote(
        source = PriceQuoteSource.TOROB,
        site = "torob.com",
        title = base.name,
        price = offer.price ?: 0L,
        currency = Currency.IRT,
        url = url,
        fetchedAt = now,
        siteName = offer.shopName?.trim()?.ifEmpty { null },
        image = base.image,
    )
}

// Cheapest first, one row per siteName (falling back to the url), capped.
fun offersToQuotes(offers: List<TorobOffer>, base: TorobBase, now: String, cap: Int): List<PriceQuote> =
    offers.mapNotNull { offerToQuote(it, base, now) }
        .sortedBy { it.price }
        .distinctBy { it.siteName ?: ("\u0000" + it.url) }
        .take(cap)

// ---- redirector resolution -------------------------------------------------------------------

// Is this a real seller host? Rejects unparseable values and any torob.com host.
private fun sellerHostOf(rawUrl: String): String? {
    val host = hostOf(rawUrl) ?: return null
    if (TOROB_HOST.containsMatchIn(host)) return null // torob.com itself or a subdomain
    return host
}

// The redirect target found in a redirector page, when it points at a seller host.
fun sellerUrlFromRedirectHtml(html: String?): String? =
    redirectTargetFromHtml(html) { sellerHostOf(it) != null }

// The offer retargeted at the recovered seller url, labelled with the seller's host; null for a torob.com host.
fun relinkedQuote(base: PriceQuote, url: String): PriceQuote? {
    // Only the url and label change; the price and stamps are carried over from the base quote.
    val host = sellerHostOf(url) ?: return null
    return base.copy(
        url = url, site = host,
    )
}

// ---- site-local price recovery ---------------------------------------------------------------

// The quote repriced from the seller's own page; null when the page is on no seller host or carries no readable price.
fun verifiedQuote(base: PriceQuote, page: ShopPage, now: String, query: String? = null): PriceQuote? {
    val host = sellerHostOf(page.url) ?: return null
    val price = readShopPrice(page, query) ?: return null
    // The seller's own update stamp, read only when `now` parses; otherwise the quote keeps its earlier one.
    val epoch = runCatching { Instant.parse(now).toEpochMilli() }.getOrNull()
    val stamp = epoch?.let { readPriceUpdatedAt(page, it) }
    return base.copy(
        url = page.url, site = host,
        priceUpdatedAt = stamp ?: base.priceUpdatedAt,
        price = price.price, currency = Currency.IRT, fetchedAt = now,
    )
}

// ---- rankInPersonProducts --------------------------------------------------------------------

// Only the in-city results (delivery_city_flag "offline") are ranked; one RankedProduct per distinct random key,
// and results without a key are dropped.
fun rankInPersonProducts(
    results: List<TorobSearchResult>,
    query: String,
    now: String,
): List<RankedProduct> {
    val seenKeys = HashSet<String>()
    // In-city filtering runs before ranking, so the kept row for each key is its best-ranked one.
    // Set.add returns false on a repeated key and a null key yields null, so both are dropped.
    return rankSearchResults(results.filter { it.deliveryCityFlag == "offline" }, query, now)
        .filter { p -> p.randomKey?.let(seenKeys::add) == true }
}

// True when there are no results at all or at least one of them is in-city.
fun isCityScopedResult(results: List<TorobSearchResult>): Boolean =
    results.any { it.deliveryCityFlag == "offline" } || results.isEmpty()

// ---- inStoreOfferToQuote ---------------------------------------------------------------------

// One in-city offer → PriceQuote, linked to the base page with the listing key as fragment.
// Zero price / price-unreliable / an invalid listing or page key → null.
fun inStoreOfferToQuote(offer: TorobInStoreOffer, base: InStoreBase, now: String): PriceQuote? {
    if ((offer.price ?: 0L) <= 0L) return null
    if (offer.isPriceUnreliable == true) return null
    val listingKey = offer.prk?.trim().orEmpty()
    // The listing key and the page key both end up in the quote url, so both must match the safe grammar.
    if (!LISTING_KEY.matches(listingKey)) return null
    if (!LISTING_KEY.matches(base.key)) return null
    val shopName = offer.shopName?.trim().orEmpty()
    // A blank offer name falls back to the base name, and either one is capped at 300.
    val productName = offer.name2?.trim().orEmpty().ifEmpty { base.name }.take(300)
    val shopAddress = offer.address.previewAddress()
    // The price date is parsed only when `now` parses.
    val nowMs = runCatching { Instant.parse(now).toEpochMilli() }.getOrNull()
    // This stays null when the offer has no date or `now` did not parse.
    val stamp = offer.lastPriceChangeDate?.let { d -> nowMs?.let { parsePriceDate(d, it) } }
    return PriceQuote(
        source = PriceQuoteSource.TOROB,
        site = "torob.com",
        siteName = shopName.ifEmpty { null },
        title = productName,
        price = offer.price ?: 0L,
        currency = Currency.IRT,
        url = "https://torob.com/p/${base.key}/#$listingKey",
        fetchedAt = now,
        image = base.image,
        priceUpdatedAt = stamp,
        shopAddress = shopAddress.ifEmpty { null },
        inPerson = true,
    )
}

// ---- inStoreOfferRows ------------------------------------------------------------------------

// Quote + its offer per listing, cheapest first, one per siteName (falling back to the url), capped.
fun inStoreOfferRows(offers: List<TorobInStoreOffer>, base: InStoreBase, now: String, cap: Int): List<InStoreRow> =
    offers.mapNotNull { offer -> inStoreOfferToQuote(offer, base, now)?.let { q -> InStoreRow(q, offer) } }
        .sortedBy { it.quote.price }
        .distinctBy { it.quote.siteName ?: ("\u0000" + it.quote.url) }
        .take(cap)

// The PriceQuote-only projection of [inStoreOfferRows].
fun inStoreOffersToQuotes(offers: List<TorobInStoreOffer>, base: InStoreBase, now: String, cap: Int): List<PriceQuote> =
    inStoreOfferRows(offers, base, now, cap).map { it.quote }

// One offer's contact-info url. Prefer the pageUrl when it is the https contact-info endpoint on api.torob.com:443;
// otherwise build it from the listing key. null when neither is usable.
fun contactInfoUrl(offer: TorobInStoreOffer): String? {
    offer.pageUrl?.let { raw ->
        raw.toHttpUrlOrNull()?.takeIf {
            // A matching host alone is not enough. Another scheme, port or path falls through to
            // the url built from the listing key.
            it.scheme == "https" && it.host == CONTACT_HOST && it.port == 443 && it.encodedPath == CONTACT_PATH
        }?.let { return it.toString() } // canonicalized form of the parsed url
    }
    val key = offer.prk?.trim().orEmpty()
    if (!LISTING_KEY.matches(key)) return null
    // The key has passed LISTING_KEY, so it goes into the query string with no escaping.
    return "https://$CONTACT_HOST$CONTACT_PATH?source=next_desktop&prk=$key&btn=buy&ct=3"
}

// Merges the fetched phones and address into the quote; each keeps the quote's value when the contact has none.
fun withContactInfo(q: PriceQuote, contact: TorobContactInfo?): PriceQuote {
    // With no contact, the quote is returned unchanged.
    if (contact == null) return q
    // Trim before capping, so the cap counts visible characters.
    val phones = listOf(contact.phone, contact.secondPhone)
        .mapNotNull { it?.trim()?.take(MAX_SHOP_PHONE_LENGTH)?.ifEmpty { null } }
        .distinct().take(MAX_SHOP_PHONES)
    // Runs of whitespace collapse to one space before the cap. A blank result keeps the quote's
    // existing address.
    val address = contact.address?.replace(WHITESPACE_RUN, " ")?.trim()?.take(MAX_SHOP_ADDRESS_LENGTH)?.ifEmpty { null } ?: q.shopAddress
    return q.copy(
        shopAddress = address,
        shopPhones = phones.ifEmpty { q.shopPhones },
    )
}

// Flattens whitespace, normalizes a trailing ellipsis and caps at 200 characters; "" when nothing is left.
private fun String?.previewAddress(): String {
    if (this == null) return ""
    // The trailing dots are replaced after trimming. For example, "Vali Asr  St ..." becomes "Vali
    // Asr St…". The 200 cap can still cut that ellipsis off a long address.
    val t = replace(WHITESPACE_RUN, " ").trim().replace(TRAILING_ELLIPSIS, "\u2026")
    // A preview that was only an ellipsis counts as no address.
    return if (t == "\u2026") "" else t.take(MAX_SHOP_ADDRESS_LENGTH)
}
