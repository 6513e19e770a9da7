package ir.pelvidor.parse

import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlin.math.roundToLong

// Maps and ranks Digikala search products (rial prices rounded to whole toman).

internal const val RIAL_PER_TOMAN = 10

private val DIGIKALA_BASE = "https://www.digikala.com".toHttpUrl()

internal fun resolveOn(baseUrl: HttpUrl, uri: String?): String? {
    // An empty uri counts as missing, since resolving it would yield the base URL itself.
    val u = uri?.takeIf { it.isNotEmpty() } ?: return null
    return baseUrl.resolve(u)?.toString()
}

/**
 * Picks the first https image among candidates; anything else is dropped.
 */
internal fun httpsImage(vararg candidates: String?): String? =
    candidates.firstOrNull { it != null && it.startsWith("https://") }

/**
 * Null-safe image pick: http and https URLs are kept, other schemes and relative paths dropped.
 */
fun httpOrHttpsImage(url: String?): String? {
    if (url == null) return null
    if (url.startsWith("http://") || url.startsWith("https://")) return url
    return null
}

/**
 * Maps a Digikala product to a universal quote, or null if it's unavailable
 * (no default variant, not marketable, no rial price, no linkable product URL, or empty name).
 */
internal fun productToQuote(product: DigikalaProduct, now: String): PriceQuote? {
    val variant = product.defaultVariant ?: return null
    // A null status passes; only an explicit non-"marketable" value rejects the product.
    if (product.status?.let { it != "marketable" } == true) return null
    if (variant.status?.let { it != "marketable" } == true) return null
    val raw = variant.price?.sellingPrice ?: 0L
    if (raw <= 0) return null
    // Halves round up: 12345 rial is 1234.5, giving 1235 toman.
    val toman = (raw.toDouble() / RIAL_PER_TOMAN).roundToLong()
    // Prices of 1 to 4 rial round to zero and are rejected.
    if (toman <= 0) return null

    // Relative paths resolve against the Digikala base; an unresolvable uri drops the product.
    val url = resolveOn(DIGIKALA_BASE, product.url?.uri) ?: return null
    // An empty Persian title falls back to the English one.
    val name = (product.titleFa?.takeIf { it.isNotEmpty() } ?: product.titleEn ?: "").take(300)
    if (name.isEmpty()) return null
    // A missing or blank seller title falls back to a fixed default label.
    val seller = variant.seller?.title?.trim().orEmpty().ifEmpty { "\u062f\u06cc\u062c\u06cc\u200c\u06a9\u0627\u0644\u0627" }
    // inStock is always true because unavailable products already returned null above.
    return PriceQuote(
        source = PriceQuoteSource.DIGIKALA,
        site = "digikala.com",
        title = name,
        price = toman,
        currency = Currency.IRT,
        url = url,
        fetchedAt = now,
        siteName = seller,
        image = httpOrHttpsImage(product.images?.main?.url?.firstOrNull()),
        inStock = true,
    )
}

/**
 * Ranks a page of products for a query and caps the result.
 */
internal fun rankProducts(
    products: List<DigikalaProduct>,
    query: String,
    now: String,
    cap: Int,
): List<PriceQuote> =
    rankAndCap(products, query, cap) { productToQuote(it, now) }
