package ir.pelvidor.parse

import ir.pelvidor.text.minVehiclePriceToman
import ir.pelvidor.text.parsePrice
import ir.pelvidor.wire.CrawlListingKind
import ir.pelvidor.wire.CrawlServiceKind
import ir.pelvidor.wire.CrawlVehicleKind
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.ListingCondition
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

// Listing parsers for the three car sources (Divar / Bama / Hamrah).

const val DIVAR_BASE = "https://divar.ir"
private const val FULL_DEPOSIT_MARKER = "رهن کامل"
const val MIN_PROPERTY_PRICE_TOMAN = 1_000_000L
private const val SERVICES_CATEGORY = "services"

// One whitespace character, as a regex character class.
private const val WS = """[ \t\n\u000B\u000C\r\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF]"""

// “در حد نو” contains “نو”, so the LIKE_NEW check has to come first.
private val CONDITIONS = listOf(
    "در حد نو" to ListingCondition.LIKE_NEW,
    "کارکرده" to ListingCondition.USED,
    "نو" to ListingCondition.NEW,
)

// Strips a leading “در” (“in”) from the location text.
private val LEADING_DAR = Regex("""^$WS*در$WS+""")
/**
 * Null input, or text that is empty after stripping, yields null; "در تهران" becomes "تهران".
 */
fun cleanLocation(raw: String?): String? = raw?.replace(LEADING_DAR, "")?.trim()?.takeIf { it.isNotEmpty() }

// ---- Divar. Rows = POST_ROW, token = data.action?.payload?.token ?: data.token.

fun divarRowShape(listingKind: CrawlListingKind?): DivarRowShape = when (listingKind) {
    // A null listing kind means a vehicle search, matching the category choice in
    // divarCategorySlug.
    null -> DivarRowShape.VEHICLE
    CrawlListingKind.SECONDHAND -> DivarRowShape.GOODS
    CrawlListingKind.RESIDENTIAL_RENT, CrawlListingKind.COMMERCIAL_RENT -> DivarRowShape.PROPERTY_RENT
    else -> DivarRowShape.PROPERTY_SALE
}

fun divarCategorySlug(
    listingKind: CrawlListingKind?,
    vehicleKind: CrawlVehicleKind?,
    serviceKind: CrawlServiceKind? = null,
): String? {
    // A service kind overrides both listing and vehicle kind, so service searches always use the
    // services category.
    if (serviceKind != null) return SERVICES_CATEGORY
    return when (listingKind) {
        null -> if (vehicleKind == CrawlVehicleKind.MOTORCYCLE) "motorcycles" else "light"
        // Second-hand search has no slug, so the request body then carries no category key.
        CrawlListingKind.SECONDHAND -> null
        CrawlListingKind.RESIDENTIAL_RENT -> "residential-rent"
        CrawlListingKind.COMMERCIAL_RENT -> "commercial-rent"
        CrawlListingKind.RESIDENTIAL_SELL -> "residential-sell"
        CrawlListingKind.COMMERCIAL_SELL -> "commercial-sell"
    }
}

/** Builds the search request body: the captured filter envelope (if any) merged with the derived `category` and the query; pagination is sent only when no form was captured. */
fun divarSearchBody(
    query: String,
    cityId: String,
    listingKind: CrawlListingKind? = null,
    vehicleKind: CrawlVehicleKind? = null,
    divarForm: String? = null,
    serviceKind: CrawlServiceKind? = null,
): String {
    val captured = parseDivarForm(divarForm)
    val categorySlug = divarCategorySlug(listingKind, vehicleKind, serviceKind)
    // Merge the derived category and query with the captured envelope.
    val formData = mergeDivarForm(
        buildJsonObject {
            if (categorySlug != null) put("category", buildJsonObject { put("str", buildJsonObject { put("value", categorySlug) }) })
            put("query", buildJsonObject { put("str", buildJsonObject { put("value", query) }) })
        },
        captured,
    )
    return buildJsonObject {
        put("city_ids", buildJsonArray { add(JsonPrimitive(cityId)) })
        put("search_data", buildJsonObject { put("form_data", buildJsonObject { put("data", formData) }) })
        // Pagination is added only without a captured form, on the reading that a captured
        // envelope brings its own paging state.
        if (captured == null) {
            put("pagination_data", buildJsonObject {
                put("@type", "type.googleapis.com/post_list.PaginationData")
                put("page", 1)
            })
        }
    }.toString()
}

private fun conditionOf(raw: String?): ListingCondition? {
    if (raw == null) return null
    // Markers are tried in list order and the first one contained in the text wins, so "در حد نو"
    // maps to LIKE_NEW rather than NEW.
    return CONDITIONS.firstOrNull { (marker, _) -> raw.contains(marker) }?.second
}

// Per-shape price extraction. Rent rows read the deposit from the top text and the monthly rent
// from the middle text; every other shape reads its price from the middle text.
private fun priceOf(data: DivarWidgetData, shape: DivarRowShape, vehicleKind: CrawlVehicleKind?): RowPrice? {
    val mid = data.middleDescriptionText.orEmpty()
    if (shape == DivarRowShape.PROPERTY_RENT) {
        // Top = deposit; middle = monthly rent, or the full-deposit marker (monthly rent → 0).
        val deposit = parsePrice(data.topDescriptionText.orEmpty()) ?: return null
        // The deposit floor applies only to Toman amounts, so a rent row in another currency
        // passes whatever its size.
        if (deposit.currency == Currency.IRT && deposit.price < MIN_PROPERTY_PRICE_TOMAN) return null
        // The full-deposit marker is checked before parsing the middle text, because such rows
        // carry no rent figure there; they keep the deposit and record monthly rent as 0.
        if (mid.contains(FULL_DEPOSIT_MARKER)) return RowPrice(deposit.price, deposit.currency, 0L)
        val monthly = parsePrice(mid) ?: return null
        return RowPrice(deposit.price, deposit.currency, monthly.price)
    }
    val parsed = parsePrice(mid) ?: return null
    // Goods get a floor of 0, so any parsed goods price is kept.
    val floor = when (shape) { DivarRowShape.VEHICLE -> minVehiclePriceToman(vehicleKind); DivarRowShape.PROPERTY_SALE -> MIN_PROPERTY_PRICE_TOMAN; else -> 0L }
    if (parsed.currency == Currency.IRT && parsed.price < floor) return null // floor applies to Toman prices only
    return RowPrice(parsed.price, parsed.currency, null)
}

fun widgetToQuote(widget: DivarWidget, now: String, vehicleKind: CrawlVehicleKind? = null, listingKind: CrawlListingKind? = null): PriceQuote? {
    if (widget.widgetType != "POST_ROW") return null
    val data = widget.data ?: return null
    // The token nested in the action payload is preferred; the row's own token is the fallback.
    val token = data.action?.payload?.token ?: data.token
    if (token.isNullOrEmpty()) return null
    // Titles are trimmed and cut to 300 characters, the same cap the Bama and Hamrah titles use.
    val title = data.title.orEmpty().trim().take(300)
    if (title.isEmpty()) return null
    val shape = divarRowShape(listingKind)
    val p = priceOf(data, shape, vehicleKind) ?: return null
    // Condition is read from the top text and only for goods rows; other shapes leave it null.
    val condition = if (shape == DivarRowShape.GOODS) conditionOf(data.topDescriptionText) else null
    return PriceQuote(
        source = PriceQuoteSource.DIVAR,
        site = "divar.ir",
        title = title,
        price = p.price,
        currency = p.currency,
        url = "$DIVAR_BASE/v/$token",
        fetchedAt = now,
        monthlyPrice = p.monthlyPrice,
        image = httpsImage(data.imageUrl),
        condition = condition,
        shopCityText = cleanLocation(data.bottomDescriptionText),
    )
}

fun parseDivarListings(json: DivarSearchResponse, query: String, now: String, cap: Int, vehicleKind: CrawlVehicleKind? = null, listingKind: CrawlListingKind? = null): List<PriceQuote> {
    val shape = divarRowShape(listingKind)
    // Property rows and motorcycle rows are capped per token, while cars and goods use the plain
    // cap.
    val usePerTokenCap = shape == DivarRowShape.PROPERTY_SALE || shape == DivarRowShape.PROPERTY_RENT ||
        (shape == DivarRowShape.VEHICLE && vehicleKind == CrawlVehicleKind.MOTORCYCLE)
    return rankAndCap(json.listWidgets ?: emptyList(), query, cap, usePerTokenCap) { widgetToQuote(it, now, vehicleKind, listingKind) }
}

// ---- Bama. amount = price.price.content, title = detail.title + subtitle.

// A pipe separator with any whitespace around it; replaced by a single space ("نو |  2007" → "نو 2007").
private val PIPE = Regex("""$WS*\|$WS*""")
private val BAMA_BASE: HttpUrl = "https://bama.ir".toHttpUrl()
private val HAMRAH_BASE: HttpUrl = "https://www.hamrah-mechanic.com".toHttpUrl()

// buildTitle = detail.title + (subtitle using year as a fallback), trimmed, clean pipes, capped.
private fun buildTitle(detail: BamaDetail): String {
    val lead = detail.title.orEmpty().trim()
    // Year replaces the subtitle only when the subtitle is null, not when it is empty; "سمند |
    // 1390" becomes "سمند 1390".
    val sub = (detail.subtitle ?: detail.year.orEmpty()).replace(PIPE, " ").trim()
    return (if (sub.isEmpty()) lead else "$lead $sub").trim().take(300)
}

fun adToQuote(ad: BamaAd, now: String): PriceQuote? {
    // A missing type is accepted; only an explicit non-"ad" type is skipped.
    if (ad.type != null && ad.type != "ad") return null
    val detail = ad.detail ?: return null
    val title = buildTitle(detail)
    if (title.isEmpty()) return null
    val url = resolveOn(BAMA_BASE, detail.url) ?: return null
    val parsed = parsePrice(ad.price?.price?.content ?: "") ?: return null
    if (parsed.currency == Currency.IRT && parsed.price < 10_000_000L) return null // real-car floor, Toman only
    return PriceQuote(
        source = PriceQuoteSource.BAMA, site = "bama.ir", title = title, price = parsed.price,
        currency = parsed.currency, url = url, fetchedAt = now,
        image = httpsImage(detail.image, detail.imageUrl, ad.image),
        shopCityText = detail.location?.trim()?.takeIf { it.isNotEmpty() },
    )
}

fun parseBamaListings(json: BamaSearchResponse, query: String, now: String, cap: Int): List<PriceQuote> =
    rankAndCap(json.data?.ads ?: emptyList(), query, cap) { adToQuote(it, now) }

// ---- Hamrah. Rows at json.pageProps.cars.list; listing URL = exhibitionDetailUrl resolved against the site base.

fun carToQuote(car: HamrahCar, now: String): PriceQuote? {
    // A null sold flag counts as not sold.
    if (car.isSold == true) return null
    // A missing price becomes 0 and falls below the floor, so unpriced cars are dropped.
    val amount = car.price ?: 0L
    if (amount < 10_000_000L) return null // source floor, Toman
    val title = car.carNamePersian.orEmpty().trim().take(300)
    if (title.isEmpty()) return null
    val url = resolveOn(HAMRAH_BASE, car.exhibitionDetailUrl) ?: return null
    return PriceQuote(
        source = PriceQuoteSource.HAMRAH, site = "hamrah-mechanic.com", title = title,
        price = amount, currency = Currency.IRT, url = url, fetchedAt = now,
        image = httpsImage(car.imageUrl),
        shopCityText = car.cityNamePersian?.trim()?.takeIf { it.isNotEmpty() }, // Persian city label as given
    )
}

fun parseHamrahListings(json: HamrahDataResponse, query: String, now: String, cap: Int): List<PriceQuote> =
    rankAndCap(json.pageProps?.cars?.list ?: emptyList(), query, cap) { carToQuote(it, now) }
