package ir.pelvidor.sources

import ir.pelvidor.net.CrawlHeaders
import ir.pelvidor.net.FetchRequest
import ir.pelvidor.net.FetchResponse
import ir.pelvidor.parse.ShopPage
import ir.pelvidor.parse.readShopAddress
import ir.pelvidor.parse.readShopPhones
import ir.pelvidor.parse.readTrustSealUrl
import ir.pelvidor.parse.shopPageFromHtml
import ir.pelvidor.wire.CrawlDepth
import ir.pelvidor.wire.PriceQuote
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * A shop's address and phone numbers. Both are best-effort and may be absent.
 */
data class ShopLocation(
    val shopAddress: String? = null,
    val shopPhones: List<String>? = null,
)

/** Fetch function used by the location tiers: the request and the tier's name. */
typealias LocationFetch = suspend (FetchRequest, tier: String) -> FetchResponse

/** Fetches a non-shallow depth may spend on location tiers, and the timeout of each fetch. */
const val LOCATION_FETCH_LIMIT = 8
const val LOCATION_TIMEOUT_MS = 4_000L

/** How many characters of a fetched page are parsed. */
private const val LOCATION_MAX_CHARS = 1_000_000

private val memo = ConcurrentHashMap<String, String>()
private const val MEMO_MAX = 500
private const val MEMO_NONE = "\u0000none" // remembers a tier that found no address, so it isn't refetched

/** A fresh per-depth budget: SHALLOW gets none, so it never fetches. */
fun locationBudget(depth: CrawlDepth?): LocationBudget =
    LocationBudget(if (depth == CrawlDepth.SHALLOW) 0 else LOCATION_FETCH_LIMIT)

/**
 * The contact page this store links to, if it is on the page's own host and is not
 * the page itself; else null.
 */
internal fun shopContactUrl(page: ShopPage): String? {
    val contact = page.contactUrl ?: return null
    val host = hostOf(page.url) ?: return null
    if (hostOf(contact) != host) return null
    // Exact string match; this stops the page's own URL from being fetched again as its contact
    // page.
    if (contact == page.url) return null
    return contact
}

/** scheme://host of [pageUrl], sent as the Referer of the trust-seal tier. */
private fun sealReferer(pageUrl: String): String? =
    pageUrl.toHttpUrlOrNull()?.let { "${it.scheme}://${it.host}" }

/** Lowercased host of [url] without a leading "www.", or null when it doesn't parse. */
private fun hostOf(url: String): String? =
    url.toHttpUrlOrNull()?.host?.lowercase(Locale.ROOT)?.removePrefix("www.")

/**
 * Fill the address/phones the page itself does not give, by fetching (1) the trust-seal
 * page the shop page points at, with the shop's origin as Referer, then (2) the one-hop
 * contact page. Skipped entirely when the page already has the address. Phones a tier
 * finds replace the page's own.
 */
@Suppress("ReturnCount") // early exits are the readable shape of a guard chain
suspend fun resolveShopLocation(
    page: ShopPage,
    budget: LocationBudget?,
    fetch: LocationFetch,
): ShopLocation {
    val address = readShopAddress(page)
    var phones = readShopPhones(page)

    // Already located: nothing to fetch.
    if (address != null) return found(address, phones)

    // Tiers in order: the trust seal first, then the contact page.
    val tiers = buildList {
        // The seal tier is dropped when the page URL can't give a Referer.
        readTrustSealUrl(page)?.let { url ->
            sealReferer(page.url)?.let { add(Tier("trust-seal", url, referer = it)) }
        }
        shopContactUrl(page)?.let { add(Tier("contact", it)) }
    }
    for (tier in tiers) {
        if (budget == null) return found(null, phones) // no budget: no fetches
        val read = fetchLocation(tier, page, budget, fetch)
        // Tier phones replace the page's phones even when that tier finds no address, and a later
        // tier that finds phones replaces them again.
        if (!read.phones.isNullOrEmpty()) phones = read.phones
        if (read.address != null) return found(read.address, phones)
        if (read.outOfBudget) return found(null, phones)
    }
    return found(null, phones)
}

/** An empty phone list is reported as null. */
private fun found(address: String?, phones: List<String>): ShopLocation =
    ShopLocation(address, phones.ifEmpty { null })

@Suppress("ReturnCount")
private suspend fun fetchLocation(tier: Tier, page: ShopPage, budget: LocationBudget, fetch: LocationFetch): TierRead {
    // The memo key is the tier name plus the shop page's host, not the tier URL's host, so every
    // page from one store shares a result. A page URL that doesn't parse gets no key and is never
    // memoised.
    val key = hostOf(page.url)?.let { "${tier.name}:$it" }
    // A remembered result for this tier and host is reused without fetching.
    if (key != null) {
        // A memo hit costs no budget and returns no phones, because only the address is stored.
        memo[key]?.let { remembered ->
            return TierRead(remembered.takeIf { it != MEMO_NONE }, null, false)
        }
    }
    // The budget is claimed before fetching. Running out stops the remaining tiers, because
    // outOfBudget makes the caller return.
    if (!budget.claim()) return TierRead(null, null, true)
    return try {
        val response = fetch(
            FetchRequest(
                url = tier.url,
                headers = CrawlHeaders.of(
                    "Accept" to "text/html,*/*",
                    *(tier.referer?.let { arrayOf("Referer" to it) } ?: emptyArray()),
                ),
                timeoutMs = LOCATION_TIMEOUT_MS,
            ),
            tier.name,
        )
        // A failed fetch is not parsed; it is remembered as a miss.
        if (!response.ok) {
            // A non-ok response is remembered as a miss, so later pages on this host skip this
            // tier until the memo is cleared or reset.
            if (key != null) remember(key, null)
            return TierRead(null, null, false)
        }
        // Parse the fetched page with its final URL (or the tier URL) as base.
        val tierPage = shopPageFromHtml(response.text().take(LOCATION_MAX_CHARS), response.url.ifEmpty { tier.url })
        val address = readShopAddress(tierPage)
        if (key != null) remember(key, address)
        TierRead(address, readShopPhones(tierPage), false)
    } catch (cause: Throwable) { // any failure degrades to found-nothing
        // A thrown failure is not remembered, so the tier is tried again next time; the claimed
        // budget stays spent.
        TierRead(null, null, false)
    }
}

private fun remember(key: String, address: String?) {
    // The map never holds more than MEMO_MAX entries; when full it is emptied at once.
    if (memo.size >= MEMO_MAX) memo.clear() // bounded, no eviction bookkeeping
    memo[key] = address ?: MEMO_NONE
}

/**
 * Fold a location read into the page's [PriceQuote]: each field the read found replaces
 * the quote's own, otherwise the quote keeps what it had.
 */
fun PriceQuote.located(where: ShopLocation): PriceQuote = copy(
    shopAddress = where.shopAddress ?: shopAddress,
    shopPhones = where.shopPhones ?: shopPhones,
)

fun resetShopLocationMemo() = memo.clear()
