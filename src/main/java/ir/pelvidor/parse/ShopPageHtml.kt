package ir.pelvidor.parse

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Parse a shop page's raw HTML into [ShopPage]:
 *
 * - the `data-product_variations` variation-price array plus the page's
 *   already-selected variation;
 * - `<script type="application/ld+json">` blocks;
 * - `<meta>` price/currency and image;
 * - visible price text and grouped amounts;
 * - `<address>` / labelled address lines and phone lines;
 * - the site's contact / about page URL;
 * - the enamad.ir trust seal link.
 *
 * Everything is best-effort and capped.
 */
fun shopPageFromHtml(html: String, url: String): ShopPage {
    val variations = variationsFromHtml(html)
    return ShopPage(
        url,
        "",
        variations = variations?.variations,
        chosenVariant = variations?.chosen,
        jsonLd = LD_BLOCK.findAll(html).map { it.groupValues[1] }.take(12).toList(),
        metaPrice = metaContent(html, listOf("product:price:amount", "og:price:amount", "price", "product_price", "product-price")),
        metaCurrency = metaContent(html, listOf("product:price:currency", "og:price:currency", "priceCurrency")),
        // og:image and its twitter/schema twins.
        ogImage = metaContent(html, listOf("og:image:secure_url", "og:image", "twitter:image", "image")),
        displayPrices = visiblePricesFromHtml(html),
        displayAmounts = visibleAmountsFromHtml(html),
        addressText = addressLinesFromHtml(html),
        phoneText = phoneLinesFromHtml(html),
        contactUrl = contactUrlFromHtml(html, url),
        trustSealUrl = trustSealUrlFromHtml(html)
    )
}

/** Cap on variation entries kept per page. */
private const val VARIATION_MAX = 60

/** Variations plus the already-selected attribute tuple, one pass. */
private class HtmlVariations(
    val variations: List<ShopVariation>,
    val chosen: Map<String, String>?
)

private val VARIATIONS_FORM =
    Regex("""<form[^>]*\bdata-product_variations\s*=\s*("[^"]*"|'[^']*')[^>]*>""", RegexOption.IGNORE_CASE)

/**
 * Parse the `data-product_variations="…"` attribute — WooCommerce's
 * variation-price array, HTML-entity-escaped JSON. Each entry keeps its
 * `display_price`, its attributes and its shortened `price_html`. Returns null
 * when absent/unparseable or no entry carries a price. Also extracts the page's
 * ALREADY-SELECTED variation from the attribute `<select>`s.
 */
private fun variationsFromHtml(html: String): HtmlVariations? {
    val attr = VARIATIONS_FORM.find(html) ?: return null
    val quoted = attr.groupValues[1]
    val json = unescapeHtml(quoted.substring(1, quoted.length - 1))
    if (json.isEmpty() || json == "false") return null // no variations / disabled
    val array = runCatching { LENIENT_LD.parseToJsonElement(json) }
        .getOrNull() as? JsonArray ?: return null
    if (array.isEmpty()) return null

    val out = ArrayList<ShopVariation>()
    for (element in array) {
        if (out.size >= VARIATION_MAX) break
        val obj = element as? JsonObject ?: continue
        val price = jsonScalar(obj["display_price"] ?: continue) ?: continue
        val attrs = LinkedHashMap<String, String>()
        (obj["attributes"] as? JsonObject)?.forEach { (k, v) -> attrs[k] = jsonScalar(v) ?: "" }
        val priceHtml = obj["price_html"]?.let(::jsonScalar).orEmpty()
            .replace(TAG, " ").replace(WHITESPACE_RUN, " ").take(120)
        out += ShopVariation(
            attributes = attrs,
            price = price,
            unit = priceHtml
        )
    }
    if (out.isEmpty()) return null

    // The already-selected variation: read from the attribute `<select>`s of the
    // variations form; a select without a selected option means none is chosen.
    val formEnd = html.indexOf("</form>", attr.range.first, ignoreCase = true).let { if (it == -1) html.length else it }
    val form = html.substring(attr.range.first, formEnd)
    var any = false
    val chosen = LinkedHashMap<String, String>()
    for (select in SELECT_BLOCK.findAll(form)) {
        val attrs = tagAttrs(select.groupValues[1])
        val name = attrs["data-attribute_name"]?.ifEmpty { null }
            ?: attrs["name"]?.takeIf { it.startsWith("attribute_") }
            ?: continue
        val selected = OPTION_TAG.findAll(select.groupValues[2])
            .map { tagAttrs(it.groupValues[1]) }
            .firstOrNull { "selected" in it }
            ?.get("value")
        if (selected.isNullOrEmpty()) return HtmlVariations(out, null) // partial preselect → ambiguous, stay conservative
        any = true
        chosen[name] = selected
    }
    return HtmlVariations(out, if (any) chosen else null)
}

private fun jsonScalar(value: JsonElement): String? {
    val primitive = value as? JsonPrimitive ?: return null
    if (primitive is JsonNull) return null
    return primitive.content
}

private val TAG_ATTR = Regex("""([^\s=/>]+)(?:\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+)))?""")

/** `<select>` blocks of the variations form and their `<option>` tags. */
private val SELECT_BLOCK = Regex("""<select\b([^>]*)>([\s\S]*?)</select>""", RegexOption.IGNORE_CASE)
private val OPTION_TAG = Regex("""<option\b([^>]*)>""", RegexOption.IGNORE_CASE)

/** Parse HTML attributes — see [TAG_ATTR]. */
private fun tagAttrs(tag: String): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    for (m in TAG_ATTR.findAll(tag)) {
        val key = m.groupValues[1].lowercase()
        if (key.isEmpty() || key in out) continue
        val raw = m.groups[2]?.value ?: m.groups[3]?.value ?: m.groups[4]?.value ?: ""
        out[key] = unescapeHtml(raw)
    }
    return out
}

/** HTML escapes undone in an attribute value. */
private fun unescapeHtml(s: String): String = s
    .replace("&quot;", "\"").replace(APOS, "'")
    .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

private val APOS = Regex("&#0?39;|&apos;")

/** `<script type="application/ld+json">` blocks. */
private val LD_BLOCK =
    Regex("""<script[^>]+type=["']application/ld\+json["'][^>]*>([\s\S]*?)</script>""", RegexOption.IGNORE_CASE)
private val META_CONTENT = Regex("""content=["']([^"']*)["']""", RegexOption.IGNORE_CASE)

/** Content of the first `<meta>` named one of [names] with non-empty content. */
private fun metaContent(html: String, names: List<String>): String? {
    for (name in names) {
        val tag = Regex(
            "<meta[^>]+(?:property|name|itemprop)=[\"']" + Regex.escape(name) + "[\"'][^>]*>",
            RegexOption.IGNORE_CASE
        ).find(html) ?: continue
        val content = META_CONTENT.find(tag.value)?.groupValues?.get(1)?.trim()
        if (!content.isNullOrEmpty()) return content
    }
    return null
}

// --- visible price text ------------------------------------------------------

/** Non-content blocks dropped before tag-stripping. */
private val STRIPPED_BLOCK = Regex("""<(script|style|noscript|head)[\s\S]*?</\1>""", RegexOption.IGNORE_CASE)
private val TAG = Regex("<[^>]+>")
private val ENTITY = Regex("&nbsp;|&zwnj;|&#8204;|&#160;", RegexOption.IGNORE_CASE)
private val WHITESPACE_RUN = Regex("[ \\t\\n\\u000B\\u000C\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+")

private val VISIBLE_PRICE = Regex("[0-9۰-۹٠-٩][0-9۰-۹٠-٩.,٫٬،]*\\s*(?:تومان|ریال)")

private fun visibleText(html: String): String =
    html.replace(STRIPPED_BLOCK, " ")
        .replace(TAG, " ")
        .replace(ENTITY, " ")
        .replace(WHITESPACE_RUN, " ")

/** Candidate price strings found in the visible text, at most 40, deduplicated. */
private fun visiblePricesFromHtml(html: String): List<String> {
    val text = visibleText(html)
    val out = ArrayList<String>()
    val seen = HashSet<String>()
    for (m in VISIBLE_PRICE.findAll(text)) {
        if (out.size >= 40) break
        val t = m.value.trim()
        if (seen.add(t)) out += t
    }
    return out
}

/** Cap on bare grouped amounts kept per page. */
private const val VISIBLE_AMOUNT_MAX = 40

private val VISIBLE_AMOUNT =
    Regex("[0-9۰-۹٠-٩]{1,3}(?:[.,٫٬،][0-9۰-۹٠-٩]{3})+(?![0-9۰-۹٠-٩])")

/** Grouped numeric amounts in the visible text, deduplicated and capped. */
private fun visibleAmountsFromHtml(html: String): List<String> =
    VISIBLE_AMOUNT.findAll(visibleText(html))
        .map { it.value }
        .distinct()
        .take(VISIBLE_AMOUNT_MAX)
        .toList()

// --- addresses / phones from visible text -----------------------------------

/** Address/phone caps. */
private const val ADDRESS_MAX = 6
private const val PHONE_MAX = 8
private const val ADDRESS_LEN = 300

/** An `آدرس` / `نشانی` marker in the visible text. */
private val ADDRESS_MARKER = Regex("""آدرس|نشانی""")

/** `<address>…</address>` blocks. */
private val ADDRESS_BLOCK = Regex("""<address[^>]*>([\s\S]*?)</address>""", RegexOption.IGNORE_CASE)

/** Labelled address lines: `<address>` blocks (tags stripped) AND the text
 *  after an `آدرس` / `نشانی` marker, capped at [ADDRESS_LEN] chars. */
private fun addressLinesFromHtml(html: String): List<String> {
    val out = ArrayList<String>()
    val seen = HashSet<String>()
    fun push(line: String) {
        val t = line.trim()
        if (t.isEmpty() || t.length > ADDRESS_LEN || out.size >= ADDRESS_MAX || !seen.add(t)) return
        out += t
    }
    for (block in ADDRESS_BLOCK.findAll(html)) push(visibleText(block.groupValues[1]))
    val text = visibleText(html)
    for (m in ADDRESS_MARKER.findAll(text)) {
        if (out.size >= ADDRESS_MAX) break
        push(text.substring(m.range.first, minOf(text.length, m.range.first + ADDRESS_LEN)))
    }
    return out
}

private val PHONE_RE = Regex("(?:\\+98|0|۰)[0-9۰-۹]{2,3}[ -]?[0-9۰-۹]{3,4}[ -]?[0-9۰-۹]{3,4}")
private val TEL_HREF = Regex("href=[\"']tel:([^\"']+)[\"']", RegexOption.IGNORE_CASE)

/** Phone lines from [TEL_HREF] matches in the HTML, then [PHONE_RE] matches in
 *  the visible text; at most [PHONE_MAX], each at most 40 chars. */
private fun phoneLinesFromHtml(html: String): List<String> {
    val out = ArrayList<String>()
    val seen = HashSet<String>()
    fun push(line: String) {
        val t = line.replace(WHITESPACE_RUN, " ").trim()
        if (t.isEmpty() || t.length > MAX_SHOP_PHONE_LENGTH || out.size >= PHONE_MAX || !seen.add(t)) return
        out += t
    }
    for (m in TEL_HREF.findAll(html)) push(m.groupValues[1])
    val text = visibleText(html)
    for (m in PHONE_RE.findAll(text)) {
        if (out.size >= PHONE_MAX) break
        push(m.value)
    }
    return out
}

private val ANCHOR = Regex("<a\\b[^>]*\\bhref\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>([\\s\\S]*?)</a>", RegexOption.IGNORE_CASE)

/** The site's contact/about page URL: an anchor whose href OR anchor text
 *  mentions contact/about (English or Persian). Best-effort by design: no
 *  match → null. */
private fun contactUrlFromHtml(html: String, pageUrl: String): String? {
    val base = pageUrl.toHttpUrlOrNull()
    var fallback: String? = null
    for (m in ANCHOR.findAll(html)) {
        val href = m.groupValues[1].trim()
        val label = "$href ${visibleText(m.groupValues[2])}"
        if (!CONTACT_RE.containsMatchIn(label)) continue
        val url = base?.resolve(href) ?: href.toHttpUrlOrNull() ?: continue
        if (url.scheme != "http" && url.scheme != "https") continue
        val absolute = url.toString()
        // An unambiguous contact link wins on sight; otherwise the first
        // contact/about link is kept.
        if (CONTACT_STRONG.containsMatchIn(label)) return absolute
        if (fallback == null) fallback = absolute
    }
    return fallback
}

private val CONTACT_RE =
    Regex("""contact|about|تماس|درباره|ارتباط""", RegexOption.IGNORE_CASE)
private val CONTACT_STRONG = Regex("""contact|تماس|ارتباط""", RegexOption.IGNORE_CASE)

/** The first enamad.ir link that [readTrustSeal] accepts. */
private fun trustSealUrlFromHtml(html: String): String? {
    for (m in ANCHOR.findAll(html)) {
        val href = unescapeHtml(m.groupValues[1].trim())
        if (!href.contains("enamad.ir", ignoreCase = true)) continue
        readTrustSeal(href)?.let { return it }
    }
    return null
}
