package ir.pelvidor.parse

import ir.pelvidor.text.normalize
import ir.pelvidor.text.parsePriceDate
import ir.pelvidor.text.relevance
import ir.pelvidor.text.tokenize
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlin.math.abs
import kotlin.math.max
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** One product price, with an optional name. */
data class ShopPrice(
    val price: Long,
    val name: String? = null,
    val fromRange: Boolean = false
)

/*
 * Reads a page's shop-grade signals together: the price (and, for multi-option
 * products, the specific item inside it that the search wanted) plus the extras
 * shown on the seller-trust card.
 */

/** More than this is not a real seller address. */
const val MAX_SHOP_ADDRESS_LENGTH: Int = 200

/** Maximum characters of a shop's city text. */
const val MAX_SHOP_CITY_TEXT_LENGTH: Int = 60

/** Cap on how many phone lines we keep. */
const val MAX_SHOP_PHONES: Int = 4

/** Maximum characters per phone line. */
const val MAX_SHOP_PHONE_LENGTH: Int = 40

/** More than this is not a plausible Enamad link. */
const val MAX_TRUST_SEAL_LENGTH: Int = 300

private const val TRUST_SEAL_HOST = "trustseal.enamad.ir"
/**
 * Java's \s matches only ASCII whitespace, so the no-break, ideographic, line-separator and BOM
 * characters are listed explicitly.
 */
private val WS = Regex("[ \\t\\n\\u000B\\u000C\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+")
private val FOREIGN_CURRENCY_SHAPE = Regex("^[A-Z]{3}$")

/** Labels of an e-mail, web or page address rather than a postal one. */
private val NOT_POSTAL = Regex("^(?:\u0622\u062f\u0631\u0633|\u0646\u0634\u0627\u0646\u06cc)\\s*(?:\u0627\u06cc\u0645\u06cc\u0644|\u0645\u06cc\u0644|\u0633\u0627\u06cc\u062a|\u0648\u0628|\u0627\u06cc\u0646\u062a\u0631\u0646\u062a\u06cc|\u0627\u0644\u06a9\u062a\u0631\u0648\u0646\u06cc\u06a9|\u067e\u0633\u062a\u06cc\\s*\u0627\u0644\u06a9\u062a\u0631\u0648\u0646\u06cc\u06a9|\u06a9\u0648\u062a\u0627\u0647|\u0635\u0641\u062d\u0647)")
private val SEAL_ID = Regex("^[0-9]{1,12}$")
private val SEAL_CODE = Regex("^[A-Za-z0-9]{4,64}$")

/** Whether text carries a negation. */
fun isNegated(text: String): Boolean {
    // The Persian negation words match anywhere, even inside a longer word, while the English ones
    // must stand alone between whitespace, a hyphen, an underscore or the ends of the text.
    return Regex("بدون|فاقد|غیر").containsMatchIn(text) ||
        Regex("(^|[\\s\\-_])(no|non|not|without)([\\s\\-_]|$)").containsMatchIn(text)
}

/** Decode a percent-encoded label for scoring/display. A literal '+' is kept rather than turned into a space. */
private fun decodeUriComponent(s: String): String {
    return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8)
}

private fun optionText(option: ShopVariantOption): String {
    // A malformed percent escape makes the decoder throw, and the raw value is then scored
    // instead.
    val decoded = try { decodeUriComponent(option.value) } catch (_: Throwable) { option.value }
    val label = decoded.replace(Regex("[-_]"), " ")
    return normalize("$label ${option.label}")
}

/**
 * Choose, from the axes in the real price-selection form, the option for the
 * given search query. Scored against each option's decoded value + label; honors
 * negation per axis. Returns null if the query changes none of them.
 */
fun chooseVariantAxes(page: ShopPage, query: String): Map<String, String>? {
    val options = page.variantOptions ?: return null
    val qTokens = tokenize(query)
    if (qTokens.isEmpty()) return null
    val negated = isNegated(normalize(query))
    val normalizedQuery = normalize(query)
    // Starting from the preset keeps the axes the query does not touch.
    val chosen = (page.chosenVariant ?: emptyMap()).toMutableMap()
    var resolved = false
    for ((name, opts) in options) {
        var best: String? = null
        var bestScore = 0
        var bestExtra = 0
        var tied = false
        for (opt in opts) {
            val text = optionText(opt)
            var s = relevance(qTokens, text)
            // Polarity must agree: a negated option scores zero against a plain query, and a plain
            // option scores zero against a negated query.
            if (s > 0 && isNegated(text) != negated) s = 0 // only match the polarity asked for
            else if (s > 0 && negated) s += 1 // prefer the explicit "بدون x" / "x — free" option
            if (s <= 0) continue
            // Tokens in the option that the query does not name; on an equal score
            // the option with fewer of them wins.
            val optTokens = text.split(WS).filter { it.length >= 2 && !normalizedQuery.contains(it) }.toSet()
            val extra = optTokens.size
            // A strictly better option clears an earlier tie, so only a tie at the final best
            // score blocks the choice.
            if (best == null || s > bestScore || (s == bestScore && extra < bestExtra)) {
                best = opt.value; bestScore = s; bestExtra = extra; tied = false
            } else if (s == bestScore && extra == bestExtra) {
                tied = true // genuine tie on score and specificity — don't guess
            }
        }
        // A value equal to the preset is not a change, and a tie leaves the preset value in place.
        if (best != null && !tied && chosen[name] != best) { chosen[name] = best; resolved = true }
    }
    // Null tells the caller to fall back to the form's pre-selected attributes.
    if (!resolved) return null
    if (chosen.isEmpty()) return null
    return chosen
}

/** Resolve a price for an exact attribute combination from the platform's variation list. */
private fun resolveVariation(rows: List<ShopVariation>, axes: Map<String, String>): ChosenVariation? {
    if (axes.isEmpty()) return null
    var amount: String? = null
    var currency: String? = null
    var amountToman: Long? = null
    for (row in rows) {
        // A row whose attribute is missing or empty matches any value on that axis.
        if (axes.isNotEmpty() && !axes.all { (name, value) ->
                val attr = row.attributes[name]
                attr.isNullOrEmpty() || attr == value
            }) continue
        val unitCur = unitCurrency(row.unit)
        // One matching row with an unparseable price makes the whole combination unresolved.
        val toman = toTomanAmount(row.price, unitCur) ?: return null
        // Matching rows that disagree on the toman amount are ambiguous, so no price is chosen.
        // When they agree, the first row's raw price and unit are kept.
        if (amountToman != null && amountToman != toman) return null
        if (amountToman == null) { amountToman = toman; amount = row.price; currency = unitCur }
    }
    val a = amount
    return if (a != null) ChosenVariation(a, currency) else null
}

/**
 * Select the price for the option the search actually wanted. When a query is
 * given, the axes it picks in the real price-selection form are tried first;
 * otherwise, or when they resolve no price, the form's pre-selected attributes
 * are used. Null when neither resolves a price.
 */
fun pickDefaultVariation(page: ShopPage, query: String? = null): ChosenVariation? {
    val rows = page.variations ?: return null
    if (rows.isEmpty()) return null
    if (query != null) {
        val axes = chooseVariantAxes(page, query)
        if (axes != null) {
            val hit = resolveVariation(rows, axes)
            if (hit != null) return hit
        }
    }
    val preset = page.chosenVariant
    if (preset != null) return resolveVariation(rows, preset)
    return null
}

/** A page title for a product, normalized to one clean line. */
fun cleanTitle(raw: String?): String {
    // Every whitespace run becomes one space, and the result is capped at 300 characters.
    val collapsed = (raw ?: "").replace(WS, " ").trim()
    return collapsed.take(300)
}

/** A URL's host without a leading "www.". */
fun hostOf(rawUrl: String): String? {
    return rawUrl.toHttpUrlOrNull()?.host?.removePrefix("www.")
}

// ---- product image ---------------------------------------------------------

private const val MAX_IMAGE_URL = 2000

/** JSON-LD image value → its candidate URL strings, in listed order: a string, each
 * array entry, or an object's url + contentUrl. Bounded: nesting deeper than two
 * levels yields no candidates. */
private fun imageCandidates(value: JsonElement?, depth: Int = 0): List<String> {
    // The top-level value is depth 0, so an object inside an array inside an array is still read,
    // but anything nested deeper is not.
    if (depth > 2) return emptyList()
    if (value is JsonPrimitive) return if (value.isString) listOf(value.content) else emptyList()
    if (value is JsonArray) return value.flatMap { imageCandidates(it, depth + 1) }
    if (value is JsonObject)
        // url is listed before contentUrl, so it is tried first.
        return imageCandidates(value["url"], depth + 1) + imageCandidates(value["contentUrl"], depth + 1)
    return emptyList()
}

/** A usable absolute image URL, or null. Resolves a relative ref against the product
 * page and drops anything over 2000 chars — callers walk on to the next candidate. */
private fun absoluteImage(raw: String, base: String): String? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    // An unparseable page URL or an unresolvable reference yields null.
    val resolved = base.toHttpUrlOrNull()?.resolve(trimmed)?.toString() ?: return null
    return if (resolved.length <= MAX_IMAGE_URL) resolved else null
}

/** Pick the product image: prefer the JSON-LD product node's `image`, fall back to
 * the og:image. Null when none is usable. */
fun readShopImage(page: ShopPage): String? {
    for (jsonBlock in page.jsonLd) {
        // A block that does not parse is skipped rather than ending the search.
        val parsed = runCatching { LENIENT_LD.parseToJsonElement(jsonBlock) }.getOrNull() ?: continue
        for (node in collectNodes(parsed)) {
            if (!typeIncludes(node, "product") && !typeIncludes(node, "productgroup")) continue
            for (candidate in imageCandidates(node["image"])) {
                absoluteImage(candidate, page.url)?.let { return it }
            }
        }
    }
    // og:image is used only when no product node offered a usable image.
    return page.ogImage?.let { absoluteImage(it, page.url) }
}

// ---- self-verify -----------------------------------------------------------

/** Tomans of the display candidates we can parse. */
private fun displayTomans(displayPrices: List<String>?): List<Long> =
    (displayPrices ?: emptyList()).mapNotNull { toTomanAmount(it) }

/**
 * Tolerance is 0.1% of b, at least 1. For example, b = 250000 allows ±250, and b = 500 allows ±1.
 */
private fun isNear(a: Long, b: Double): Boolean = abs(a - b) <= max(1.0, b * 0.001)

/** The toman amount to show: the raw amount, or the displayed value it matches under a ×10 rial↔toman mislabel. */
private fun reconcileWithDisplay(amount: TomanAmount, displayPrices: List<String>?, displayAmounts: List<String>?): Long {
    val raw = amount.toman
    val rendered = displayTomans(displayPrices)
    if (rendered.isNotEmpty()) {
        if (rendered.any { isNear(it, raw.toDouble()) }) return raw // labelled right — trust it.
        // For example, raw 12000 with a displayed 120000 returns 120000.
        val inflated = rendered.firstOrNull { isNear(it, raw * 10.0) } // a displayed value is ×10 raw.
        // For example, raw 120000 with a displayed 12000 returns 12000.
        val deflated = rendered.firstOrNull { isNear(it, raw / 10.0) } // raw is ×10 a displayed value.
        return when {
            inflated != null && deflated != null -> raw // both directions fit — keep raw.
            inflated != null -> inflated
            deflated != null -> deflated
            else -> raw
        }
    }
    // No rendered prices: for a rial-labelled amount, check the displayed amounts and
    // correct to ×10 when only that matches.
    if (amount.rial) {
        val amountTomans = displayTomans(displayAmounts)
        if (amountTomans.isNotEmpty()) {
            if (amountTomans.any { isNear(it, raw.toDouble()) }) return raw
            if (amountTomans.any { isNear(it, 10.0 * raw) }) return 10 * raw
            return raw
        }
    }
    return raw
}

/** Whether a code is a three-letter currency code other than the Iranian units
 *  IRR (rial) and IRT (toman). */
private fun isForeignCurrencyCode(code: String): Boolean =
    code.trim().uppercase().let { FOREIGN_CURRENCY_SHAPE.matches(it) && it != "IRR" && it != "IRT" }

/**
 * Best shop price in Tomans, or null. A page whose currency codes are all foreign
 * and that renders no price is rejected. Selection order:
 *  1. the variation chosen for the query, else the form's pre-selected one
 *  2. JSON-LD offer (skipped for a price range)
 *  3. og:price:amount + og:price:currency
 *  4. the form's selected price, in the first variation row's unit
 *  5. JSON-LD offer fallback, flagged as such
 * A matched variation wins; an unparseable one falls through to tiers 2–5. Prices
 * from tiers 2–5 are reconciled with the rendered numbers.
 */
fun readShopPrice(page: ShopPage, query: String? = null): ShopPrice? {
    val offer = fromJsonLd(page.jsonLd)
    val currencyCodes = listOfNotNull(offer?.currency, page.metaCurrency)
        .filter { it.isNotBlank() }
    // A page with no currency codes at all is never rejected here. A foreign-only page is kept
    // when it renders a price.
    if (currencyCodes.isNotEmpty() && currencyCodes.all { isForeignCurrencyCode(it) } && page.displayPrices.isNullOrEmpty()) return null

    val variation = pickDefaultVariation(page, query)
    if (variation != null) {
        val unitCur = variation.currency
        val variationToman = toTomanAmount(variation.amount, unitCur)
        // The variation price is returned without reconciling it against the rendered numbers.
        if (variationToman != null) return ShopPrice(variationToman, offer?.name)
        // An unparseable variation price falls through to the other tiers.
    }
    // A price range skips this tier but still reaches the flagged fallback below.
    if (offer != null && !offer.range) {
        toToman(offer.amount, offer.currency)?.let {
            return ShopPrice(it.shownToman(page), offer.name)
        }
    }
    page.metaPrice?.let { op ->
        val metaCur = page.metaCurrency ?: offer?.currency
        toToman(op, metaCur)?.let { return ShopPrice(it.shownToman(page), offer?.name) }
    }
    // With no variation rows, the unit lookup gets null.
    page.formPrice?.let { fp -> toToman(fp, unitCurrency(page.variations?.firstOrNull()?.unit))?.let { return ShopPrice(it.shownToman(page), offer?.name) } }
    if (offer != null) {
        toToman(offer.amount, offer.currency)?.let {
            return ShopPrice(it.shownToman(page), offer.name, true)
        }
    }
    return null
}

private fun TomanAmount.shownToman(page: ShopPage): Long =
    reconcileWithDisplay(this, page.displayPrices, page.displayAmounts)

// ---- price update date -----------------------------------------------------

/** Price-update date parsed from the page's rendered date text, or null. */
fun readPriceUpdatedAt(page: ShopPage, nowMs: Long): String? =
    parsePriceDate(page.updatedText, nowMs)

// ---- seller details --------------------------------------------------------

/** Address text from a JSON-LD address value: a string, the first usable array entry,
 *  or an object's locality, region and street joined in that order. */
private fun postalAddressText(value: JsonElement?): String? {
    return when (value) {
        null -> null
        is JsonArray -> {
            for (element in value) postalAddressText(element)?.let { return it }
            null
        }
        is JsonPrimitive -> if (value.isString) str(value) else null
        is JsonObject -> {
            val parts = listOfNotNull(
                str(value["addressLocality"]),
                str(value["addressRegion"]),
                str(value["streetAddress"]),
            )
            // Parts are joined with the Persian comma. Missing parts are dropped, not left blank.
            if (parts.isEmpty()) null else parts.joinToString("، ")
        }
    }
}

fun readShopAddress(page: ShopPage): String? {
    for (raw in page.jsonLd) {
        val parsed = runCatching { LENIENT_LD.parseToJsonElement(raw) }.getOrNull() ?: continue
        for (node in collectNodes(parsed)) {
            // A bare PostalAddress node, then the seller node's `address`.
            val text = when {
                typeIncludes(node, "postaladdress") -> postalAddressText(node)
                else -> postalAddressText(node["address"])
            }
            text?.let { return it.take(MAX_SHOP_ADDRESS_LENGTH) }
        }
    }
    for (raw in page.addressText ?: emptyList()) {
        val text = raw.replace(WS, " ").trim()
        // Skip short text and labels of an e-mail or web address mis-grabbed as the address.
        if (text.length >= 12 && !NOT_POSTAL.containsMatchIn(text)) return text.take(MAX_SHOP_ADDRESS_LENGTH)
    }
    return null
}

/** Up to four displayable phone lines, in platform priority order. */
fun readShopPhones(page: ShopPage): List<String> {
    val kept = mutableListOf<String>()
    for (raw in page.phoneText ?: emptyList()) {
        // Blank lines are not kept and do not count toward the cap.
        if (kept.size >= MAX_SHOP_PHONES) break
        val text = raw.replace(WS, " ").trim()
        if (text.isNotEmpty()) kept.add(text.take(MAX_SHOP_PHONE_LENGTH))
    }
    return kept
}

/** A clean Enamad seal URL, or null. Absent or empty input is null. */
fun readTrustSeal(raw: String?): String? {
    val value = (raw ?: "").trim()
    if (value.isEmpty() || value.length > MAX_TRUST_SEAL_LENGTH) return null
    // Scheme is case-insensitive, and its absence is not a pass (rejected).
    val scheme = value.substringBefore("://", "") // "" when there is no "://"
    if (!scheme.equals("http", ignoreCase = true) && !scheme.equals("https", ignoreCase = true)) return null
    val rest = value.substringAfter("://")
    val authority = rest.substringBefore('/').substringBefore('?')
    // Only a port is stripped. A user-info part stays in the host, which then fails the host
    // check.
    val host = authority.substringBefore(':')
    if (!host.equals(TRUST_SEAL_HOST, ignoreCase = true)) return null
    val path = rest.removePrefix(authority).substringBefore('?')
    if (path.contains("logo.aspx", ignoreCase = true)) return null // flat logo asset, not the seal page
    val query = rest.substringAfter('?', "")
    // Parameter names compare case-insensitively, and the first occurrence wins. Both id and code
    // are required.
    val id = queryParam(query, "id") ?: return null
    val code = queryParam(query, "code") ?: return null
    if (!SEAL_ID.matches(id) || !SEAL_CODE.matches(code)) return null
    // Re-emit a canonical URL instead of echoing the scraped string.
    return "https://$TRUST_SEAL_HOST/?id=$id&Code=$code"
}

/** First occurrence's value for a query parameter, or null. */
private fun queryParam(query: String, name: String): String? {
    for (part in query.removePrefix("?").split('&')) {
        val eq = part.indexOf('=')
        // A part without '=' is not a parameter and is skipped.
        if (eq == -1) continue
        if (part.substring(0, eq).equals(name, ignoreCase = true)) return part.substring(eq + 1)
    }
    return null
}

fun readTrustSealUrl(page: ShopPage): String? = readTrustSeal(page.trustSealUrl)
