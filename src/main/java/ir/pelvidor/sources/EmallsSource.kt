package ir.pelvidor.sources

import ir.pelvidor.net.CrawlHeaders
import ir.pelvidor.net.FetchBody
import ir.pelvidor.net.FetchRequest
import ir.pelvidor.net.HttpFetcher
import ir.pelvidor.parse.EmallsListResponse
import ir.pelvidor.parse.EmallsOffer
import ir.pelvidor.parse.EmallsPriceRange
import ir.pelvidor.parse.LIST_TOP_UP_BELOW
import ir.pelvidor.parse.SpecialShopRow
import ir.pelvidor.parse.extractShopUrl
import ir.pelvidor.parse.listSearchForm
import ir.pelvidor.parse.mergeOffers
import ir.pelvidor.parse.offerToQuote
import ir.pelvidor.parse.parseListOffers
import ir.pelvidor.parse.parseOffers
import ir.pelvidor.parse.priceRangeFromParams
import ir.pelvidor.parse.readPriceUpdatedAtFromHtml
import ir.pelvidor.parse.readShopPrice
import ir.pelvidor.parse.shopPageFromHtml
import ir.pelvidor.parse.wantsListSearch
import ir.pelvidor.wire.CrawlSourceStatus
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Crawls emalls without a headless browser: one POST for the searched product,
 * then per shop a click-resolve GET to the shop page and one read of that page
 * for its price, update date and location.
 */
class EmallsSource(
    http: HttpFetcher,
    /** Clock, as epoch ms. */
    private val now: () -> Long = { System.currentTimeMillis() },
) : HttpCrawlSource(http) {

    override val name = PriceQuoteSource.EMALLS

    /**
     * A price range in the search params turns on the list search, with the
     * plain search as fallback when it finds nothing.
     */
    override suspend fun search(query: String, opts: SourceOpts): List<PriceQuote> {
        // Without a price range, the plain search runs with no list search and no fallback.
        val range = priceRangeFromParams(opts.searchParams)
        if (range == null) {
            return search(query, opts, null)
        }
        return search(query, opts, range, fallbackWhenEmpty = true)
    }

    /**
     * When [priceRange] or [cheapestFirst] asks for it, the site's list search is
     * used instead of the plain one. With [fallbackWhenEmpty], an empty list search
     * falls back to the plain search, and a non-empty one is reported through
     * `onFiltered`. A plain search that finds few shops is topped up from the list
     * search while enough time is left. Each shop is then resolved and its page read
     * in parallel.
     */
    suspend fun search(
        query: String,
        opts: SourceOpts,
        priceRange: EmallsPriceRange?,
        cheapestFirst: Boolean = false,
        fallbackWhenEmpty: Boolean = false,
    ): List<PriceQuote> {
        val startedAt = now()
        // One timestamp, taken at the start, is stamped on every quote from this search.
        val fetchedAt = isoAt(startedAt)
        // The deadline bounds the top-up decision and the per-shop budgets. Each request's own
        // timeout is set separately.
        val deadline = startedAt + opts.timeoutMs
        val filtered = wantsListSearch(priceRange, cheapestFirst)
        var offers: List<EmallsOffer> = if (filtered) {
            parseListOffers(fetchListOffers(query, priceRange, cheapestFirst, opts), query, RESOLVE_LIMIT)
        } else {
            parseOffers(fetchOffers(query, opts), query, RESOLVE_LIMIT)
        }
        // The fallback applies only to a list search asked for with fallbackWhenEmpty. onFiltered
        // fires only when that list search kept offers, so a fallback result is never reported as
        // filtered.
        if (filtered && fallbackWhenEmpty) {
            if (offers.isNotEmpty()) {
                opts.onFiltered?.invoke()
            } else {
                offers = parseOffers(fetchOffers(query, opts), query, RESOLVE_LIMIT)
            }
        }
        // A plain search that kept fewer than four shops is topped up from the
        // list search, as long as enough of the budget is left.
        if (!filtered && offers.size < LIST_TOP_UP_BELOW && deadline - now() > LIST_TOP_UP_MIN_LEFT_MS) {
            try {
                val top = parseListOffers(fetchListOffers(query, null, false, opts), query, RESOLVE_LIMIT)
                offers = mergeOffers(offers, top, RESOLVE_LIMIT)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The top-up is an optimization — a flaky list endpoint must not
                // discard the offers the search already returned.
            }
        }
        // With no offers, no click or page requests are made.
        if (offers.isEmpty()) return emptyList()

        // The per-shop budget follows the time left, kept between a floor and a ceiling.
        val clickBudget = minOf(CLICK_BUDGET_MS, maxOf(MIN_CLICK_BUDGET_MS, deadline - now()))

        // Each shop's resolve-and-read is independent, so do them in parallel.
        val resolved = coroutineScope {
            // Every offer is resolved at once, up to RESOLVE_LIMIT requests in flight. An
            // exception escaping one of them cancels the rest and fails the whole search.
            offers.map { offer ->
                async { resolveToQuote(offer, opts, clickBudget, deadline, fetchedAt, startedAt, query) }
            }.awaitAll()
        }

        // Dedupe by shop URL, preserving order, then cap to the requested limit.
        val seen = HashSet<String>()
        // Unresolved shops are dropped, and duplicates are removed before the cap, so the limit
        // counts distinct shop URLs. The order follows the offers, because awaitAll returns
        // results in input order.
        return resolved.filterNotNull().filter { seen.add(it.url) }.take(opts.limit)
    }

    /**
     * One shop, end to end: resolve its click to the shop page, then read that
     * page's price, update date and location in one request. Null when the shop
     * cannot be resolved.
     */
    internal suspend fun resolveToQuote(
        offer: EmallsOffer,
        opts: SourceOpts,
        clickBudget: Long,
        deadline: Long,
        stamp: String,
        nowMs: Long,
        query: String,
    ): PriceQuote? {
        // A shop carrying no name has no row to report progress on.
        val shop = offer.shopName.trim().takeIf { it.isNotEmpty() }
        shop?.let { opts.onProgress?.invoke(it, CrawlSourceStatus.SEARCHING) }
        // Shops that cannot be resolved end as ERROR and produce no quote.
        val shopUrl = resolveShopUrl(offer, opts, clickBudget, shop) ?: run {
            shop?.let { opts.onProgress?.invoke(it, CrawlSourceStatus.ERROR) }
            return null
        }
        // The floor wins over the deadline, so a read always gets at least three seconds even when
        // the budget is spent. With an 8,000 ms click budget and 1,000 ms left, the read still
        // gets 3,000 ms.
        val readBudget = maxOf(MIN_CLICK_BUDGET_MS, minOf(clickBudget, deadline - now()))
        val read = readSellerPage(shopUrl, opts, readBudget, shop, nowMs, query)
        // DONE is reported even when the read came back empty, because only a failed resolve
        // counts as an error.
        shop?.let { opts.onProgress?.invoke(it, CrawlSourceStatus.DONE) }
        // When offerToQuote yields null, the shop is dropped without a location.
        return offerToQuote(offer, shopUrl, stamp, read.priceUpdatedAt, read.price)?.located(read.where)
    }

    // ---- fetching ----

    private suspend fun fetchOffers(query: String, opts: SourceOpts): List<SpecialShopRow> {
        val requestBody = queryString("type" to "POST", "catid" to "0", "brandid" to "", "search" to query)
        val req = FetchRequest(
            SEARCH_URL,
            method = "POST",
            headers = headers("Accept" to "application/json, */*", "X-Requested-With" to "XMLHttpRequest", "Origin" to "https://emalls.ir"),
            body = FetchBody.form(requestBody),
            timeoutMs = maxOf(MIN_CLICK_BUDGET_MS, minOf(opts.timeoutMs, SEARCH_BUDGET_MS)),
        )
        val resp = fetch(req, opts, "search")
        // A failed plain search throws to the caller. Only the top-up path swallows it.
        if (!resp.ok) throw IllegalStateException("emalls search ${resp.status}")
        return providerJson.decodeFromString(ListSerializer(SpecialShopRow.serializer()), resp.text())
    }

    private suspend fun fetchListOffers(
        query: String,
        priceRange: EmallsPriceRange?,
        cheapestFirst: Boolean,
        opts: SourceOpts,
    ): EmallsListResponse? {
        val requestBody = listSearchForm(query, priceRange, cheapestFirst)
        val req = FetchRequest(
            LIST_URL,
            method = "POST",
            headers = headers("Accept" to "application/json, */*", "X-Requested-With" to "XMLHttpRequest", "Origin" to "https://emalls.ir"),
            body = FetchBody.form(queryString(*requestBody.toTypedArray())),
            timeoutMs = maxOf(MIN_CLICK_BUDGET_MS, minOf(opts.timeoutMs, SEARCH_BUDGET_MS)),
        )
        val resp = fetch(req, opts, "search", "list")
        if (!resp.ok) throw IllegalStateException("emalls list search ${resp.status}")
        // A JSON null body decodes to null rather than failing, and parseListOffers receives that
        // null.
        return providerJson.decodeFromString(EmallsListResponse.serializer().nullable, resp.text())
    }

    /**
     * Resolve a shop's click-out to its shop page. Null on any failure but
     * cancellation, so a dead link is simply skipped.
     */
    private suspend fun resolveShopUrl(
        offer: EmallsOffer,
        opts: SourceOpts,
        budgetMs: Long,
        shop: String?,
    ): String? = runCatching {
        val req = FetchRequest(offer.clickUrl, headers = headers("Accept" to "text/html,*/*"), timeoutMs = budgetMs)
        val resp = fetch(req, opts, "click-resolve", shop)
        if (resp.ok) extractShopUrl(resp.text(), resp.url) else null
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()

    /** What one read of a shop page yields. */
    private data class SellerPageRead(
        val price: Long? = null,
        val priceUpdatedAt: String? = null,
        val where: ShopLocation = ShopLocation(),
    )

    /**
     * Read the shop page's price, its update date and where the shop stands. Any
     * failure but cancellation yields an empty read.
     */
    private suspend fun readSellerPage(
        shopUrl: String,
        opts: SourceOpts,
        budgetMs: Long,
        shop: String?,
        nowMs: Long,
        query: String,
    ): SellerPageRead = runCatching {
        val req = FetchRequest(shopUrl, headers = headers("Accept" to "text/html,*/*"), timeoutMs = budgetMs)
        val resp = fetch(req, opts, "shop-updated-at", shop)
        // A non-OK page still yields a quote, just without a price, date or location.
        if (!resp.ok) return@runCatching SellerPageRead()
        val html = resp.text()
        // An empty response URL falls back to the requested shop URL as the page address.
        val page = shopPageFromHtml(html, resp.url.ifEmpty { shopUrl })
        // A price read from a range is not kept.
        val price = readShopPrice(page, query)?.takeUnless { it.fromRange }?.price
        SellerPageRead(
            price,
            readPriceUpdatedAtFromHtml(html, nowMs),
            resolveShopLocation(page, opts.location) { request, purpose -> fetch(request, opts, purpose, shop) },
        )
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(SellerPageRead())

    /** Request headers: the emalls referer plus [overrides]. */
    private fun headers(vararg overrides: Pair<String, String>): Map<String, String> =
        CrawlHeaders.of(*arrayOf("Referer" to "https://emalls.ir/", *overrides))

    private companion object {
        const val SEARCH_URL = "https://emalls.ir/swservice/specialshopproduct"

        /** The site's filter/sort list search. */
        const val LIST_URL = "https://emalls.ir/swservice/site_search"

        /** Ceiling of the per-shop click budget. */
        const val CLICK_BUDGET_MS = 8_000L

        /** Floor for the per-shop click and page-read budgets and the search timeouts. */
        const val MIN_CLICK_BUDGET_MS = 3_000L

        /** Ceiling of a search request's timeout. */
        const val SEARCH_BUDGET_MS = 12_000L

        /** Most offers kept from a search. */
        const val RESOLVE_LIMIT = 8

        /** Time that must be left for the list top-up to run. */
        const val LIST_TOP_UP_MIN_LEFT_MS = 15_000L
    }
}
