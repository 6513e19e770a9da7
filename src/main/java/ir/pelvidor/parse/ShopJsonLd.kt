package ir.pelvidor.parse

import ir.pelvidor.text.parsePrice
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.roundToLong

/** Tolerant parser for shop JSON-LD blocks. */
val LENIENT_LD = Json {
  ignoreUnknownKeys = true
  isLenient = true
}

private val RIAL_HINT = Regex("irr|rial|ریال|﷼", RegexOption.IGNORE_CASE)
private val TOMAN_HINT = Regex("irt|toman|تومان", RegexOption.IGNORE_CASE)

/** Coerce a value to a non-blank string, if possible. */
fun str(v: JsonElement?): String? {
  if (v == null || v is JsonNull) return null
  val s = when (v) {
    is JsonPrimitive -> v.content
    is JsonObject -> "[object Object]"
    is JsonArray -> v.joinToString(",") { str(it).orEmpty() }
  }
  return s.takeIf { it.trim().isNotEmpty() }
}

/** Flatten every JsonObject node, descending into `@graph` and arrays. */
fun collectNodes(data: JsonElement?, out: MutableList<JsonObject> = mutableListOf()): List<JsonObject> {
  when (data) {
    is JsonArray -> data.forEach { collectNodes(it, out) }
    is JsonObject -> {
      out.add(data)
      val graph = data["@graph"]
      if (graph is JsonArray) collectNodes(graph, out)
    }
    else -> {}
  }
  return out
}

fun typeIncludes(node: JsonObject, wanted: String): Boolean {
  val t = node["@type"] ?: return false
  return when (t) {
    is JsonPrimitive -> t.content.lowercase() == wanted
    is JsonArray -> t.isNotEmpty() && t.any { i -> (i as? JsonPrimitive)?.content?.lowercase() == wanted }
    else -> false
  }
}

fun offersOf(node: JsonObject): List<JsonElement> {
  if (typeIncludes(node, "product") || typeIncludes(node, "productgroup")) {
    val p = node["offers"]
    val main = when (p) {
      is JsonArray -> p.toList()
      null, is JsonNull -> emptyList()
      else -> listOf(p)
    }
    val hv = node["hasVariant"]
    val variant = if (hv is JsonArray) hv.flatMap { c -> (c as? JsonObject)?.let { offersOf(it) }.orEmpty() } else emptyList()
    return main + variant
  }
  if (typeIncludes(node, "offer") || typeIncludes(node, "aggregateoffer")) return listOf(node)
  return emptyList()
}

private fun readOffer(offer: JsonElement): OfferRead? {
  val o = offer as? JsonObject ?: return null
  val cur = (o["priceCurrency"] as? JsonPrimitive)?.takeIf { it.isString }?.content
  // "price" takes precedence over "lowPrice"/"highPrice".
  str(o["price"])?.let { return OfferRead(it, cur, false) }
  val lo = str(o["lowPrice"])
  val hi = str(o["highPrice"])
  // Low and high are compared as strings, so "1000" and "1,000" make a range.
  if (lo != null && hi != null) return OfferRead(lo, cur, lo != hi)
  val one = lo ?: hi
  return one?.let { OfferRead(it, cur, false) }
}

/** Resolve one product/offer node to a single price. Collapses equivalent spans
 *  (several offers all at the cheapest price) to the cheapest as a single-price
 *  reading; only an unresolved span (≥2 distinct prices) yields a range. [docCurrency] fills
 *  any currency an offer omits. Null when the node has no usable price. */
fun reduceOffers(node: JsonObject, docCurrency: String?): PriceHit? {
  val name = (node["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content
  val offers = offersOf(node).mapNotNull { readOffer(it) }
  if (offers.isEmpty()) return null

  val concrete = offers.filter { !it.range }
  // Every offer is a low/high span, so the first span is reported as a range.
  if (concrete.isEmpty()) return PriceHit(offers[0].amount, offers[0].currency, name, offers[0].range)

  var best: Pair<Long, OfferRead>? = null
  val distinct = HashSet<Long>()
  for (o in concrete) {
    // Prices are compared in toman, so 120000 IRR and 12000 IRT count as one price. The offer's
    // own currency wins over the document's, and unconvertible offers are left out of both the
    // minimum and the distinct count.
    val toman = toTomanAmount(o.amount, o.currency ?: docCurrency) ?: continue
    distinct.add(toman)
    if (best == null || toman < best.first) best = toman to o
  }
  // A range only when the convertible offers hold two or more distinct toman values. The raw
  // amount string and the offer's own currency are returned.
  if (best != null) return PriceHit(best.second.amount, best.second.currency, name, distinct.size > 1)

  // No concrete offer converted, so the first one is used as a single price.
  val first = concrete[0]
  return PriceHit(first.amount, first.currency, name, false)
}

/** First single-price hit across all JSON-LD blocks; falls back to the first range.
 *  The first currency seen fills any hit that omits one. */
fun fromJsonLd(blocks: List<String>): PriceHit? {
  var range: PriceHit? = null
  var primaryCurrency: String? = null

  for (raw in blocks) {
    // A block that fails to parse is skipped.
    val data = runCatching { LENIENT_LD.parseToJsonElement(raw) }.getOrNull() ?: continue
    for (node in collectNodes(data)) {
      var reduced = reduceOffers(node, primaryCurrency) ?: continue
      if (primaryCurrency == null && reduced.currency != null) primaryCurrency = reduced.currency
      if (reduced.currency == null) reduced = reduced.copy(currency = primaryCurrency)
      if (!reduced.range) return reduced
      if (range == null) range = reduced
    }
  }
  // A range may have been kept before any currency was seen, so it is filled here.
  return if (range != null && range.currency == null) range.copy(currency = primaryCurrency) else range
}

/** Converts [amount] to toman: a rial hint, or a rial-parsed price without a toman hint,
 *  is divided by ten. Null when unparsable or not positive. */
fun toToman(amount: String, currencyHint: String? = null): TomanAmount? {
  val parsed = parsePrice(amount) ?: return null
  val hint = currencyHint.orEmpty()
  val isRial = when {
    RIAL_HINT.containsMatchIn(hint) -> true
    // A hint matching both patterns counts as rial.
    TOMAN_HINT.containsMatchIn(hint) -> false
    else -> parsed.currency == ir.pelvidor.wire.Currency.IRR
  }
  // Rial becomes toman by dividing by ten and rounding half up, so "125000" rial gives 12500 and
  // 15 rial gives 2.
  val toman = if (isRial) (parsed.price.toDouble() / RIAL_PER_TOMAN).roundToLong() else parsed.price
  return if (toman > 0) TomanAmount(toman, isRial) else null
}

fun toTomanAmount(amount: String, currencyHint: String? = null): Long? = toToman(amount, currencyHint)?.toman

/** Currency hint implied by a `unit` string. */
fun unitCurrency(unit: String?): String? {
  val u = unit.orEmpty()
  return when {
    u.isEmpty() -> null
    RIAL_HINT.containsMatchIn(u) -> "IRR"
    TOMAN_HINT.containsMatchIn(u) -> "IRT"
    else -> null
  }
}
