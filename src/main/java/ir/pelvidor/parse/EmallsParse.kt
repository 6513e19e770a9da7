package ir.pelvidor.parse

import ir.pelvidor.text.makeScorer
import ir.pelvidor.text.parsePriceDate
import ir.pelvidor.wire.CrawlSearchParam
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Pure, DOM/IO-free parsing + ranking for emalls.ir offers: Persian numerals,
 * the reversed click-URL deobfuscation, the row → offer mapping, and the
 * `utm_source=Emalls` shop-URL pick. Query-token ranking uses the shared
 * `makeScorer`. A list row's shop is the marketplace named in its buy title,
 * stripped of its "خرید از" prefix.
 */

/** Persian (U+06F0–U+06F9) and Arabic-Indic (U+0660–U+0669) digit strings. */
private const val PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹"
private const val ARABIC_DIGITS = "٠١٢٣٤٥٦٧٨٩"

const val LIST_TOP_UP_BELOW = 4

/** Fold the two non-ASCII digit ranges to ASCII `0-9`; everything else verbatim. */
private fun foldDigits(s: String): String {
  val sb = StringBuilder(s.length)
  for (ch in s) {
    val p = PERSIAN_DIGITS.indexOf(ch)
    when {
      // Persian digit p (0–9) maps to the ASCII char '0' + p.
      p >= 0 -> sb.append('0' + p)
      else -> {
        val a = ARABIC_DIGITS.indexOf(ch)
        if (a >= 0) sb.append('0' + a) else sb.append(ch)
      }
    }
  }
  return sb.toString()
}

/**
 * Parse a Persian/Arabic-numeral toman figure ("۲۱٬۱۵۳٬۰۰۰ تومان" → 21,153,000).
 * Folds digits to ASCII, then keeps only ASCII digits, dropping every
 * separator / space / currency word. 0 when nothing parses.
 */
fun parseToman(raw: String?): Long {
  if (raw == null) return 0
  // Example: "۲۱٬۱۵۳٬۰۰۰ تومان" folds and filters to "21153000".
  val digits = foldDigits(raw).filter { it in '0'..'9' }
  if (digits.isEmpty()) return 0
  // More digits than a Long can hold gives null here, which becomes 0.
  return digits.toLongOrNull() ?: 0
}

private val TARGET_PARAM = Regex("[?&]target=([^&#]+)", RegexOption.IGNORE_CASE)

/**
 * Deobfuscate the `esrever` field back to the real marketplace URL (the
 * outbound URL is stored reversed). After reversing, either the value is the
 * URL itself or it carries a percent-encoded one in `target=`. Returns `null`
 * when neither yields an http(s) URL.
 */
fun reverseClickUrl(esrever: String?): String? {
  if (esrever.isNullOrEmpty()) return null
  val reversed = String(esrever.toCharArray().reversedArray())

  if (reversed.startsWith("http://", ignoreCase = true) ||
    reversed.startsWith("https://", ignoreCase = true)
  ) return reversed

  // The value stops at the first & or #, so the embedded URL's own query must be percent-encoded
  // to survive.
  val m = TARGET_PARAM.find(reversed) ?: return null
  // A malformed `target=` (e.g. trailing `%`) makes `percentDecode` throw;
  // that is reported as "no URL" rather than an exception.
  val decoded = runCatching { percentDecode(m.groupValues[1]) }.getOrNull() ?: return null
  return if (decoded.startsWith("http://", ignoreCase = true) ||
    decoded.startsWith("https://", ignoreCase = true)
  ) decoded else null
}

/**
 * Byte-safe percent-decoder for a `target=` value: assembles every byte of a
 * multi-byte escape and emits the **UTF-8** form — so `%D8%A7` decodes to ا,
 * and a malformed escape throws rather than garbling. Passthrough when there
 * is no `%`. A literal `+` stays `+`.
 */
private fun percentDecode(raw: String): String {
  if ('%' !in raw) return raw
  val out = StringBuilder(raw.length)
  val bytes = ByteArrayOutputStream(4)
  fun flush() {
    if (bytes.size() > 0) {
      out.append(bytes.toString("UTF-8"))
      bytes.reset()
    }
  }
  var i = 0
  while (i < raw.length) {
    if (raw[i] == '%') {
      // Each escape must be exactly two hex digits after '%'. A trailing "%" or "%4" runs past the
      // end, and a non-hex pair fails to parse; both throw, and reverseClickUrl turns that into
      // null.
      bytes.write(raw.substring(i + 1, i + 3).toInt(16))
      i += 3
    } else {
      // Pending escape bytes are decoded together before any literal char, so a multi-byte
      // sequence such as %D8%A7 becomes one ا rather than two broken chars.
      flush()
      out.append(raw[i])
      i++
    }
  }
  // Escapes at the very end are still buffered, so they are emitted here.
  flush()
  return out.toString()
}

/**
 * Fold a store name for a *membership* comparison: Persian/Arabic digits →
 * ASCII, Arabic ك/ي → Persian ک/ی, zero-width non-joiners removed, whitespace
 * removed, lower-cased via the invariant ROOT locale. Script variants of one
 * store name fold to the same key.
 */
private fun foldStoreName(s: String): String {
  var out = foldDigits(s)
  out = out.replace("ك", "ک").replace("ي", "ی") // Persian ک U+06A9, ی U+06CC
  out = out.replace("\u200C", "")                // ZWNJ
  out = Regex("[ \\t\\n\\u000B\\u000C\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+").replace(out, "")
  return out.lowercase(java.util.Locale.ROOT)
}

/**
 * Folded names (see [foldStoreName]) of the marketplace that is parsed
 * directly — Digikala. Emalls offers from it are dropped. Exact fold-match,
 * no substring.
 */
private val DIRECT_MARKETPLACE_NAMES = setOf(
  "دیجیکالا",
  "digikala",
)

/**
 * True when [name] is one of the directly parsed marketplaces — identity, not
 * keyword. Compared after [foldStoreName] normalisation so it tolerates script
 * variants; a merchant whose name merely *contains* one is not matched.
 */
fun isSupportedMarketplaceName(name: String?): Boolean {
  // A missing/empty name is not a supported store.
  if (name.isNullOrEmpty()) return false
  return foldStoreName(name) in DIRECT_MARKETPLACE_NAMES
}

/**
 * Map DFP shop rows to ranked offers. Rows whose title/price/link is
 * unparseable (→ `clickUrl` null) or whose shop is a directly parsed
 * marketplace are dropped, then rows are ranked via the shared `makeScorer`
 * and capped to [cap].
 */
fun parseOffers(rows: List<SpecialShopRow>, query: String, cap: Int): List<EmallsOffer> {
  val offers = rows.mapNotNull { row ->
    val title = (row.title ?: "").trim().take(300)
    val price = parseToman(row.price)
    val clickUrl = reverseClickUrl(row.esrever)
    if (title.isEmpty() || price <= 0 || clickUrl == null) return@mapNotNull null
    val shop = (row.shopName ?: "").trim()
    // An empty shop name is never a direct marketplace, so such rows are kept.
    if (isSupportedMarketplaceName(shop)) return@mapNotNull null // identity, not substring
    EmallsOffer(title, shop, price, clickUrl, httpOrHttpsImage(row.imageUrl))
  }
  return rankOffers(offers, query, cap)
}

// ── Emalls list search ─────────────────────────────────────────────────────

/**
 * Largest accepted toman bound (2^53 − 1, the JS safe-integer limit). A bound
 * outside `[1, MAX_SAFE_INTEGER]` collapses to 0 (unbounded).
 */
private const val MAX_SAFE_INTEGER = 9007199254740991L

/** Coerce a toman bound to the range emalls can filter on; 0 (unbounded) otherwise. */
private fun tomanBound(v: Long?): Long =
  if (v != null && v > 0 && v <= MAX_SAFE_INTEGER) v else 0

/**
 * Derive the effective toman bounds from a range and swap a crossed pair so
 * emalls always receives `minprice ≤ maxprice`; out-of-range bounds become 0.
 */
fun emallsPriceBounds(range: EmallsPriceRange?): EmallsPriceBounds {
  val min = tomanBound(range?.minToman)
  val max = tomanBound(range?.maxToman)
  // Example: min 500 and max 100 are sent as (100, 500). When either bound is 0 nothing is
  // swapped.
  return if (min > 0 && max > 0 && min > max) EmallsPriceBounds(max, min) else EmallsPriceBounds(min, max)
}

private val PLAIN_DIGITS = Regex("^[0-9]+$")

/**
 * Recover the toman range from the `minprice`/`maxprice` params, each strictly
 * parsed. Null when neither bound is present.
 */
fun priceRangeFromParams(params: List<CrawlSearchParam>?): EmallsPriceRange? {
  /**
   * Read one bound: digits-only, a positive integer, and representable in a JS
   * Number (< 2^53). Anything else is unbounded.
   */
  fun read(name: String): Long? {
    val raw = params?.firstOrNull { it.key == name }?.value ?: return null
    if (!PLAIN_DIGITS.matches(raw)) return null
    // PLAIN_DIGITS rejects signs, spaces and Persian digits. An overflowing digit string gives
    // null from toLongOrNull.
    return raw.toLongOrNull()?.takeIf { it in 1..MAX_SAFE_INTEGER }
  }
  val min = read("minprice")
  val max = read("maxprice")
  // One bound may be null while the other is set.
  if (min == null && max == null) return null
  return EmallsPriceRange(min, max)
}

/**
 * Whether to run the emalls list search: when a price bound is set or the
 * cheapest-first order is requested.
 */
fun wantsListSearch(priceRange: EmallsPriceRange?, cheapestFirst: Boolean): Boolean {
  val bounds = emallsPriceBounds(priceRange)
  return bounds.min > 0 || bounds.max > 0 || cheapestFirst
}

/**
 * Build the ordered form fields for a list-search request. Values are emitted
 * raw. Sort is `pa` for cheapest first, `vd` otherwise.
 */
fun listSearchForm(query: String, priceRange: EmallsPriceRange?, cheapestFirst: Boolean): List<Pair<String, String>> {
  val bounds = emallsPriceBounds(priceRange)
  return listOf(
    "entekhab" to "listitemv2",
    "currenturl" to "https://emalls.ir/",
    "attfilters" to "",
    "minprice" to bounds.min.toString(),
    "maxprice" to bounds.max.toString(),
    "brandid" to "0",
    "findstr" to query,
    "pagenum" to "1",
    "exist" to "",
    "shop" to "",
    "sort" to (if (cheapestFirst) "pa" else "vd"),
  )
}

// Leading "خرید از" (buy-from) shop label in the list `buy` title, with optional
// inter-word whitespace incl. U+200C.
private val BUY_FROM = Regex("^[ \\t\\n\\u000B\\u000C\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*خرید(?:[ \\t\\n\\u000B\\u000C\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]|\\u200C)*از(?:[ \\t\\n\\u000B\\u000C\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]|\\u200C)*")
/**
 * Trims the listed Unicode spaces from both ends that the prefix strip leaves behind.
 */
private val EDGE_WHITESPACE = Regex("^[ \\t\\n\\u000B\\u000C\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+|[ \\t\\n\\u000B\\u000C\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+$")

/** Strip the "خرید از" label from the list `buy` title → the bare shop name. */
fun shopNameFromBuyTitle(raw: String?): String =
  (raw ?: "").replace(BUY_FROM, "").replace(EDGE_WHITESPACE, "")

/**
 * Parse a list-search response into ranked [EmallsOffer]s. A list row's shop
 * is its `buy` title. Rows with no title/price/link, or whose shop is a
 * directly parsed marketplace, are dropped.
 */
fun parseListOffers(response: EmallsListResponse?, query: String, cap: Int): List<EmallsOffer> {
  val offers = (response?.rows ?: emptyList()).mapNotNull { r ->
    if (r == null) return@mapNotNull null
    val title = (r.title ?: "").trim().take(300)
    val price = parseToman(r.price)
    val clickUrl = reverseClickUrl(r.buyLink)
    if (title.isEmpty() || price <= 0 || clickUrl == null) return@mapNotNull null
    val shop = shopNameFromBuyTitle(r.buyTitle)
    if (isSupportedMarketplaceName(shop)) return@mapNotNull null // identity, not substring
    EmallsOffer(title, shop, price, clickUrl, httpOrHttpsImage(r.image))
  }
  return rankOffers(offers, query, cap)
}

/**
 * Merge two offer lists, deduped by the emalls listing id (`exid` in the click
 * URL), falling back to `shop|title` for a URL without one. Order is kept and
 * the result is capped to [cap].
 */
fun mergeOffers(first: List<EmallsOffer>, more: List<EmallsOffer>, cap: Int): List<EmallsOffer> {
  val seen = HashSet<String>()
  val out = ArrayList<EmallsOffer>()
  // first is walked before more, so on a duplicate the copy from first is kept.
  for (o in first + more) {
    // The cap is checked before adding, so a cap of 0 or less yields an empty list.
    if (out.size >= cap) break
    // A click URL that is not http(s), or has no non-empty exid, uses the shop|title key instead.
    val exid = o.clickUrl.toHttpUrlOrNull()?.queryParameter("exid")?.takeIf { it.isNotEmpty() }
    val key = if (exid != null) "id:$exid"
      else "shop:${o.shopName.trim()}|${o.title.trim()}"
    if (seen.add(key)) out.add(o)
  }
  return out
}

/**
 * Rank offers by the shared query-token score (`makeScorer`). When any offer
 * scores above 0, only those are kept; a score-0 pool ranks verbatim rather
 * than emptying the shortlist. Ties keep input order.
 */
private fun rankOffers(offers: List<EmallsOffer>, query: String, cap: Int): List<EmallsOffer> {
  val scorer = makeScorer(query)
  val scored = offers.mapIndexed { i, o -> Triple(o, scorer.tokenScore(o.title), i) }
  // Example: scores [0, 2, 1] keep only the last two, in the order 2 then 1. Scores [0, 0] keep
  // both, in input order.
  val pool = if (scored.any { it.second > 0 }) scored.filter { it.second > 0 } else scored
  // The input index breaks ties, so equal scores keep their original order.
  return pool.sortedWith(compareByDescending<Triple<EmallsOffer, Int, Int>> { it.second }.thenBy { it.third })
    .take(cap).map { it.first }
}

/**
 * The match is case-insensitive, so "utm_source=emalls" is accepted too. Only a quoted href value
 * is captured.
 */
private val SHOP_URL_RE =
  Regex("href=[\"']([^\"']*[?&]utm_source=Emalls[^\"']*)[\"']", RegexOption.IGNORE_CASE)

/**
 * The merchant's own landing URL (`utm_source=Emalls`). Checks the page body
 * first, then falls back to [finalUrl] (the post-redirect request URL) and,
 * last, to a redirect target found in the HTML ([redirectTargetFromHtml]).
 * Only off-emalls URLs are accepted. Null when none is found.
 */
fun extractShopUrl(html: String, finalUrl: String? = null): String? =
  SHOP_URL_RE.find(html)?.groupValues?.get(1)?.takeIf { isOffEmalls(it) }
    ?: finalUrl?.takeIf { isOffEmalls(it) }
    ?: redirectTargetFromHtml(html, false, ::isOffEmalls)

/**
 * True for an http(s) URL whose host is neither emalls.ir nor one of its
 * subdomains.
 */
internal fun isOffEmalls(rawUrl: String): Boolean {
  // A URL that is not http(s) or cannot be parsed is never accepted.
  val url = rawUrl.toHttpUrlOrNull() ?: return false
  val host = url.host.lowercase(java.util.Locale.ROOT)
  return host != "emalls.ir" && !host.endsWith(".emalls.ir")
}

/** A line that states a price. */
fun isPriceStatement(near: String): Boolean =
  near.contains("قیمت") || near.contains("price") ||
    near.contains("ریال") || near.contains("تومان") ||
    near.contains("irr") || near.contains("rial")

private val UPDATE_KW = listOf(
  "بروزرسانی", "به\u200cروزرسانی", "به روز رسانی", "بروز رسانی",
  "آخرین تغییر", "price updated", "last updated", "updated on", "last update",
)

private val STRIPPED_BLOCKS = Regex("<(script|style|noscript|head)[\\s\\S]*?</\\1>", RegexOption.IGNORE_CASE)
private val TAGS = Regex("<[^>]+>")
private val ENTITIES = Regex("&nbsp;|&zwnj;|&#8204;|&#160;", RegexOption.IGNORE_CASE)
private val WS_RUN = Regex("[ \\t\\n\\u000B\\u000C\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+")
private val ANY_DIGIT = Regex("[0-9۰-۹٠-٩]")

/**
 * The raw merchant "price updated" text embedded in the page, if any: the
 * whitespace-collapsed tail following an update keyword that has a price word
 * nearby and contains a digit. Null when the page has no such phrase.
 */
fun findPriceUpdateText(html: String): String? {
  if (html.isEmpty()) return null
  // Script, style, noscript and head blocks are removed before generic tags, so their contents
  // never reach the keyword search.
  val collapsed = html
    .replace(STRIPPED_BLOCKS, " ").replace(TAGS, " ")
    .replace(ENTITIES, " ").replace(WS_RUN, " ")
  // Only the English keywords and price words need lower-casing. The match position found in hay
  // is used to cut the returned tail from collapsed, so the tail keeps its original case.
  val hay = collapsed.lowercase(java.util.Locale.ROOT)
  var from = 0
  while (from < collapsed.length) {
    val hits = UPDATE_KW.mapNotNull { hay.indexOf(it, from).takeIf { i -> i != -1 } }
    // No further keyword at or after from means there is no update phrase.
    val at = hits.minOrNull() ?: return null
    // A price word may sit up to 25 chars before the keyword or 80 after it. The returned tail is
    // shorter, only 60 chars from the keyword.
    val ctx = hay.substring(maxOf(0, at - 25), minOf(hay.length, at + 80))
    val tail = collapsed.substring(at, minOf(collapsed.length, at + 60))
    if (isPriceStatement(ctx) && ANY_DIGIT.containsMatchIn(tail)) return tail
    // Step one char past this hit, so a keyword with no price context does not hide a later one
    // that has it.
    from = at + 1
  }
  return null
}

/**
 * `priceUpdatedAt` parsed from the page's "price updated" phrase — the
 * merchant's claim, not the sync moment. Null when the page states no such
 * phrase.
 */
fun readPriceUpdatedAtFromHtml(html: String, nowMs: Long): String? =
  parsePriceDate(findPriceUpdateText(html), nowMs)

/**
 * Build the emalls [PriceQuote]. `shopDomain` is the merchant's host from
 * [shopUrl] (emalls.ir when it can't be parsed), also used as the shop name
 * when the offer has none. A positive [pagePrice] overrides the offer's toman
 * figure; without one the quote is marked `priceFromCache`.
 */
fun offerToQuote(
  offer: EmallsOffer,
  shopUrl: String,
  now: String,
  priceUpdatedAt: String? = null,
  pagePrice: Long? = null,
): PriceQuote = PriceQuote(
  source = PriceQuoteSource.EMALLS,
  site = shopUrl.toHttpUrlOrNull()?.host?.removePrefix("www.") ?: "emalls.ir",
  title = offer.title,
  price = if (pagePrice != null && pagePrice > 0) pagePrice else offer.price,
  currency = Currency.IRT,
  url = shopUrl,
  fetchedAt = now,
  siteName = offer.shopName.ifEmpty { shopUrl.toHttpUrlOrNull()?.host?.removePrefix("www.") ?: "emalls.ir" },
  image = offer.image,
  inStock = true,
  priceUpdatedAt = priceUpdatedAt,
  priceCached = pagePrice == null || pagePrice <= 0,
)
