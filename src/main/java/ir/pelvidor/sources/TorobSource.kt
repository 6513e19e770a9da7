/*
 * Fetches Torob prices through its JSON API. A search call is followed by detail expansions of the
 * top-ranked products. The offers found are then either checked on shop pages or have their
 * redirect links resolved. With a valid city id, an in-store search scoped by the deliver_city
 * cookie runs beside the online search and its quotes come first. Every provider call goes through
 * torobFetch, which waits on the shared gate and feeds each response status into the persisted
 * cooldown. Both search entry points refuse to start while that cooldown still has time left.
 */
package ir.pelvidor.sources

import ir.pelvidor.agent.AgentStateStore
import ir.pelvidor.agent.CooldownState
import ir.pelvidor.agent.SourceCooldown
import ir.pelvidor.agent.InMemoryAgentStateStore
import ir.pelvidor.net.CrawlHeaders
import ir.pelvidor.net.FetchRequest
import ir.pelvidor.net.FetchResponse
import ir.pelvidor.net.HttpFetcher
import ir.pelvidor.parse.InStoreBase
import ir.pelvidor.parse.InStoreRow
import ir.pelvidor.parse.RankedProduct
import ir.pelvidor.parse.ShopPage
import ir.pelvidor.parse.TorobBase
import ir.pelvidor.parse.TorobContactInfo
import ir.pelvidor.parse.TorobInStoreOffer
import ir.pelvidor.parse.TorobSearchResult
import ir.pelvidor.parse.contactInfoUrl
import ir.pelvidor.parse.inStoreOfferRows
import ir.pelvidor.parse.isCityScopedResult
import ir.pelvidor.parse.isSupportedMarketplaceName
import ir.pelvidor.parse.offersToQuotes
import ir.pelvidor.parse.rankInPersonProducts
import ir.pelvidor.parse.rankSearchResults
import ir.pelvidor.parse.relinkedQuote
import ir.pelvidor.parse.sellerUrlFromRedirectHtml
import ir.pelvidor.parse.verifiedQuote
import ir.pelvidor.text.makeScorer
import ir.pelvidor.wire.CrawlDepth
import ir.pelvidor.wire.CrawlSearchParam
import ir.pelvidor.wire.CrawlSourceStatus
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Wrap a source's [SourceCooldown] with persistence via [AgentStateStore] under [key]. Every state
 * change is written to the store, and any saved state is restored on creation.
 */
fun persistedCooldown(
  store: AgentStateStore, key: String, baseMs: Long, maxMs: Long,
  escalationResetMs: Long, label: String, jitterRatio: Double,
  now: () -> Long, random: () -> Double,
): SourceCooldown {
  // The last callback captures store and key, so the cooldown saves its own encoded state and no
  // caller has to persist it.
  val cooldown = SourceCooldown(
    baseMs, maxMs, escalationResetMs, label, jitterRatio, now, random,
    { store.write(key, it.encode()) },
  )
  // A null decode result leaves the cooldown in its freshly built state.
  CooldownState.decode(store.read(key))?.let { cooldown.restore(it) }
  return cooldown
}

/**
 * Torob price source backed by its public JSON API.
 *
 * Online search ranks the matching base products, expands the top ones
 * ([EXPAND_PRODUCTS]) into their seller offers and, when a browser scraper
 * is available, verifies up to [VERIFY_LIMIT] offers on the shop pages.
 * When a Torob city is selected, an in-store search scoped to that city
 * runs as well.
 *
 * Every provider request goes through the shared [TorobRateGate]. A
 * `429`/`490` response engages the persisted, escalating cooldown, and
 * successful responses decay it.
 */
public class TorobSource(
    http: HttpFetcher,
    private val scraper: PageScraper? = null,
    store: AgentStateStore = InMemoryAgentStateStore(),
    private val now: () -> Long = { System.currentTimeMillis() },
    random: () -> Double = { kotlin.random.Random.nextDouble() },
    gate: TorobRateGate? = null,
) : HttpCrawlSource(http) {
    override val name: PriceQuoteSource = PriceQuoteSource.TOROB
    // An injected gate lets several sources share one gate. Otherwise a private gate is built over
    // the same store, clock and random source.
    private val gate: TorobRateGate = gate ?: TorobRateGate(store = store, now = now, random = random)
    private val cooldown: SourceCooldown = persistedCooldown(store, COOLDOWN_KEY, COOLDOWN_BASE_MS, COOLDOWN_MAX_MS, COOLDOWN_ESCALATION_RESET_MS, "torob", COOLDOWN_JITTER_RATIO, now, random)

    override suspend fun search(query: String, opts: SourceOpts): List<PriceQuote> {
        // The city branch runs only when depth is not SHALLOW and the id passes TOROB_CITY_ID. Any
        // other value falls through to the online-only path.
        val cityId = opts.torobCityId
            ?.takeIf { opts.depth != CrawlDepth.SHALLOW && TOROB_CITY_ID.matches(it) }
        if (cityId != null) {
            // error throws IllegalStateException with the cooldown message before either branch
            // starts, so nothing is sent while blocked.
            if (cooldown.remainingMs() > 0) error(cooldown.message())
            val startedAt = now()
            val stamp = isoAt(startedAt)
            // The in-store deadline is start + min(timeoutMs, 40_000). For example, a timeoutMs of
            // 60_000 gives start+40_000, and a timeoutMs of 10_000 gives start+10_000.
            val deadline = minOf(opts.timeoutMs, JSON_PHASE_MAX_MS) + startedAt
            // With a city selected, the in-store search runs beside the online one.
            return coroutineScope {
                // The online search runs in its own coroutine with only 3 expansions while the
                // in-store search runs here. If either throws, coroutineScope cancels the other
                // and rethrows.
                val online = async { searchOnline(query, opts, EXPAND_PRODUCTS_WITH_CITY) }
                val inPerson = searchInPerson(query, cityId, opts, deadline, stamp)
                // covered is also true when the city answered but no product matched.
                if (inPerson.covered) opts.onCityCovered?.invoke(cityId)
                // Redirect resolution is attempted on up to IN_PERSON_ROWS local quotes, and a
                // quote whose resolution fails stays as it is.
                val local = repairLinks(inPerson.quotes, IN_PERSON_ROWS, opts, deadline)
                // Only local sellers are reported here. The online path reports its own sellers
                // only when it skips verification.
                reportSellers(local, opts.onProgress)
                (local + online.await()).take(opts.limit)
            }
        }
        return searchOnline(query, opts)
    }

    // expandOverride replaces the depth-based expansion count. The city path passes
    // EXPAND_PRODUCTS_WITH_CITY.
    internal suspend fun searchOnline(query: String, opts: SourceOpts, expandOverride: Int? = null): List<PriceQuote> {
        val shallow = opts.depth == CrawlDepth.SHALLOW
        val expand = expandOverride ?: if (shallow) EXPAND_PRODUCTS_SHALLOW else EXPAND_PRODUCTS
        // SHALLOW depth gives a verifyCap of 0, which always takes the unverified branch below.
        val verifyCap = if (shallow) VERIFY_LIMIT_SHALLOW else VERIFY_LIMIT
        if (cooldown.remainingMs() > 0) error(cooldown.message())

        val startedAt = now()
        val stamp = isoAt(startedAt)
        // With timeoutMs 90_000, deadline is start+90_000 and apiDeadline is start+40_000. With
        // timeoutMs 20_000, both are start+20_000.
        val deadline = startedAt + opts.timeoutMs
        // The JSON phase is capped so the rest of the budget stays for shop verification.
        val apiDeadline = minOf(deadline, startedAt + JSON_PHASE_MAX_MS)

        // An empty filter list is treated the same as no filters.
        val searchParams = opts.searchParams?.takeIf { it.isNotEmpty() }
        var searched = fetchSearch(query, opts, apiDeadline, searchParams)
        if (searchParams != null) {
            // If the filtered search finds nothing, it is retried unfiltered. onFiltered fires
            // only when the filtered search itself returned results.
            if (searched.isEmpty()) searched = fetchSearch(query, opts, apiDeadline, null)
            else opts.onFiltered?.invoke()
        }
        // Only the first `expand` ranked products are expanded below.
        val ranked = rankSearchResults(searched, query, stamp)
        val expansions = coroutineScope {
            // Expansions run concurrently, each bounded by apiDeadline. expandProduct turns its
            // own failures into an empty list, so one bad product cannot fail the batch.
            ranked.take(expand).map { async { expandProduct(it, opts, apiDeadline, stamp) } }.awaitAll()
        }

        val scorer = makeScorer(query)
        // Offers from supported marketplace names are removed. The rest are ordered by title
        // score, and the stable sort keeps expansion order among equal scores.
        val offers = expansions.flatten()
            .filter { !isSupportedMarketplaceName(it.siteName) }
            .sortedByDescending { scorer.score(it.title) }

        // Verification is skipped when there is no scraper, the cap is 0, or less than 5_000 ms
        // remain.
        if (scraper == null || verifyCap == 0 || deadline - now() < MIN_SHOP_BUDGET_MS) {
            val kept = offers.take(opts.limit)
            reportSellers(kept, opts.onProgress)
            // The limit is verifyCap, so with a cap of 0 the kept list comes back unchanged.
            return repairLinks(kept, verifyCap, opts, deadline)
        }

        val remaining = deadline - now()
        // The shop budget is clamped between 5_000 and 45_000. For example, 20_000 remaining gives
        // 20_000, and 60_000 remaining gives 45_000.
        val budget = minOf(SHOP_BUDGET_MS, maxOf(MIN_SHOP_BUDGET_MS, remaining))
        val verified = coroutineScope {
            val checked = searchOnlineVerified(offers, verifyCap, this@TorobSource, opts, budget, deadline, query, stamp)
            // The first verifyCap offers come back checked and the unchecked rest keep their order
            // after them. The limit is applied only afterwards.
            checked + offers.drop(verifyCap)
        }
        return verified.take(opts.limit)
    }

    private suspend fun fetchSearch(
        query: String,
        opts: SourceOpts,
        apiDeadline: Long,
        filters: List<CrawlSearchParam>? = null,
    ): List<TorobSearchResult> {
        // The page size is at least 24: a limit of 10 requests 24, and a limit of 50 requests 50.
        // The filters are appended by queryStringWith.
        val url = "$SEARCH_BASE?" + queryStringWith(
            listOf(
                "query" to query, "q" to query,
                "page" to "0", "size" to maxOf(opts.limit, 24).toString(),
                "sort" to "popularity", "source" to "next_desktop",
                "_search_landing" to "home", "_landing_page" to "home",
            ),
            filters,
        )
        val response = torobFetch(url, opts, "search", apiDeadline)
        // A non-ok status throws out of searchOnline uncaught. In city mode this also cancels the
        // in-store branch.
        if (!response.ok) error("torob search ${response.status}")
        // A missing results field yields an empty list, not an error.
        return providerJson.decodeFromString(SearchEnvelope.serializer(), response.text()).results.orEmpty()
    }

    /**
     * One product's detail expansion into its seller offers. A missing key,
     * an elapsed deadline, a failed request or an unreadable body all yield
     * an empty list.
     */
    internal suspend fun expandProduct(
        product: RankedProduct,
        opts: SourceOpts,
        apiDeadline: Long,
        stamp: String,
    ): List<PriceQuote> {
        // A product without a randomKey cannot be fetched, so it contributes no offers.
        val prk = product.randomKey ?: return emptyList()
        if (now() >= apiDeadline) return emptyList()
        // runCatching turns a failed status, fetch error or decode error into an empty list.
        return runCatching {
            val url = "$DETAIL_BASE?prk=${encodeComponent(prk)}&source=next_desktop"
            val response = torobFetch(url, opts, "details", apiDeadline)
            if (!response.ok) error("torob detail ${response.status}")
            // A body with no offer rows simply means "no offers".
            val detail = providerJson.decodeFromString(DetailEnvelope.serializer(), response.text())
            // At most OFFERS_PER_PRODUCT quotes are produced per product.
            offersToQuotes(detail.productsInfo?.result.orEmpty(), TorobBase(product.name, product.image), stamp, OFFERS_PER_PRODUCT)
        }.getOrDefault(emptyList())
    }

    private suspend fun torobFetch(
        url: String,
        opts: SourceOpts,
        phase: String,
        apiDeadline: Long,
        deliverCity: String? = null,
    ): FetchResponse {
        // The gate is awaited before every request and is bounded by the same deadline.
        gate.acquire(apiDeadline)
        // The timeout is clamped to between 1_000 and 12_000 ms. Example: 5_000 ms left gives
        // 5_000, 30_000 left gives 12_000, and an elapsed deadline still gives 1_000.
        val timeout = maxOf(1_000L, minOf(API_TIMEOUT_MS, apiDeadline - now()))
        val headers = buildList {
            add("Accept" to "application/json")
            add("Referer" to "https://torob.com/")
            // The city id reaching this header has already passed the TOROB_CITY_ID check.
            if (deliverCity != null) add("Cookie" to "deliver_city=$deliverCity")
        }
        // Statuses 429 and 490 escalate the cooldown and ok responses decay it. Other failures
        // leave the cooldown untouched.
        return fetch(
            FetchRequest(
                url = url,
                headers = CrawlHeaders.of(*headers.toTypedArray()),
                timeoutMs = timeout,
            ),
            opts,
            phase,
        ).also { response ->
            if (response.status in BLOCK_STATUSES) cooldown.noteBlocked()
            else if (response.ok) cooldown.noteOk()
        }
    }

    // ---- In-store flow -------------------------------------------------

    internal data class InPersonResult(val quotes: List<PriceQuote>, val covered: Boolean)

    internal suspend fun searchInPerson(
        query: String,
        cityId: String,
        opts: SourceOpts,
        apiDeadline: Long,
        stamp: String,
    ): InPersonResult {
        /**
         * This result means "not covered". It is returned on a failed request, an unreadable body,
         * results not scoped to the city, or when every detail fetch fails.
         */
        val noCoverage = InPersonResult(emptyList(), false)
        // The search is scoped to the city through the deliver_city cookie.
        val results = try {
            // The page size is fixed at 24, and shop_type=offline restricts the search to physical
            // shops.
            val url = "$SEARCH_BASE?" + queryString(
                "query" to query, "q" to query,
                "page" to "0", "size" to "24",
                "sort" to "popularity", "source" to "next_desktop",
                "shop_type" to "offline",
                "_search_landing" to "home", "_landing_page" to "home",
            )
            val response = torobFetch(url, opts, "instore-search", apiDeadline, cityId)
            if (!response.ok) return noCoverage
            providerJson.decodeFromString(SearchEnvelope.serializer(), response.text()).results.orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return noCoverage
        }
        /**
         * Results that isCityScopedResult rejects are treated as if the city were not served.
         */
        if (!isCityScopedResult(results)) return noCoverage

        /**
         * Only the top IN_PERSON_PRODUCTS (2) products are expanded.
         */
        val hits = rankInPersonProducts(results, query, stamp).take(IN_PERSON_PRODUCTS)
        if (hits.isEmpty()) return InPersonResult(emptyList(), covered = true)

        val expansions = coroutineScope {
            hits.map { async { fetchInStoreOffers(it, cityId, opts, apiDeadline, stamp) } }.awaitAll()
        }.filterNotNull()
        /**
         * When every expansion failed, the city's coverage is unknown, so it is not reported as
         * covered.
         */
        if (expansions.isEmpty()) return noCoverage

        // One row per shop, keyed by seller name or, failing that, by URL.
        val seen = HashSet<String>()
        val rows = ArrayList<InStoreRow>()
        for (offers in expansions) {
            for (row in offers) {
                // The first row per key wins, in hit order. For example, two rows named "A" keep
                // only the first, and a row without a name is keyed by its URL.
                if (seen.add(row.quote.siteName ?: row.quote.url)) rows.add(row)
            }
        }
        /**
         * Only the IN_PERSON_ROWS (4) cheapest rows are kept.
         */
        val top = rows.sortedBy { it.quote.price }.take(IN_PERSON_ROWS)

        val quotes = coroutineScope {
            // The first rows get the shop's contact info; a failed redirect resolution keeps the
            // original Torob link.
            searchInPersonQuotes(top, this@TorobSource, opts, apiDeadline)
                .map { async { resolveOfferUrl(it, opts, apiDeadline) ?: it } }.awaitAll()
        }
        return InPersonResult(quotes, covered = true)
    }

    internal suspend fun fetchInStoreOffers(
        product: RankedProduct,
        cityId: String,
        opts: SourceOpts,
        apiDeadline: Long,
        stamp: String,
    ): List<InStoreRow>? {
        // A missing key returns an empty list, which means known to have no offers, unlike the
        // null returned on failure.
        val prk = product.randomKey ?: return emptyList()
        if (now() >= apiDeadline) return null // timed out: unknown ≠ empty
        return try {
            // cityId is spliced in raw; only ids matching TOROB_CITY_ID reach here.
            val url = "$DETAIL_BASE?prk=${encodeComponent(prk)}&source=next_desktop&cities=$cityId&shop_type=offline"
            val response = torobFetch(url, opts, "instore-details", apiDeadline, cityId)
            if (!response.ok) return null
            val detail = providerJson.decodeFromString(DetailEnvelope.serializer(), response.text())
            // Rows are capped at IN_PERSON_ROWS per product.
            inStoreOfferRows(detail.productsInStoreInfo?.result.orEmpty(), InStoreBase(product.name, product.image, prk), stamp, IN_PERSON_ROWS)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }

    internal suspend fun fetchContact(
        offer: TorobInStoreOffer,
        opts: SourceOpts,
        apiDeadline: Long,
    ): TorobContactInfo? {
        // An offer without a contact URL yields no contact info.
        val url = contactInfoUrl(offer) ?: return null
        if (now() >= apiDeadline) return null
        return try {
            val response = torobFetch(url, opts, "contact", apiDeadline)
            if (!response.ok) return null
            providerJson.decodeFromString(TorobContactInfo.serializer(), response.text())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }

    // ---- Verification & link repair -----------------------------------

    internal suspend fun verifyOffer(
        offer: PriceQuote, opts: SourceOpts, shopBudget: Long,
        deadline: Long, query: String, stamp: String,
    ): PriceQuote {
        // Without a scraper, the offer is returned unchanged.
        val browser = scraper ?: return offer
        // The redirect is resolved first, so the scrape targets the shop URL whenever resolution
        // succeeds.
        val resolved = resolveOfferUrl(offer, opts, deadline)
        val candidate = resolved ?: offer
        // Any scrape or decode failure returns the candidate, which is the resolved link if there
        // was one.
        val page = runCatching {
            // A successful resolution already passed the gate inside torobFetch. Otherwise the
            // scrape of the Torob URL takes a gate slot itself.
            if (resolved == null) gate.acquire(deadline)
            providerJson.decodeFromJsonElement(ShopPage.serializer(), browser.scrape(candidate.url, ScrapeOptions(
                readyScript = InjectedScripts.SHOP_READY,
                extractScript = InjectedScripts.SHOP_EXTRACT,
                timeoutMs = shopBudget,
                label = "torob:${offer.siteName ?: "shop"}",
                log = opts.log, logSource = name, logPhase = "verify", logLabel = offer.siteName,
            )))
        }.getOrNull() ?: return candidate
        // The shop location is resolved on every fetched page before the quote is verified.
        val location = resolveShopLocation(page, opts.location, verifyOfferWhere(this, opts, offer))
        // The fallback order is: the verified quote, else the candidate relinked to the scraped
        // page URL, else the candidate itself.
        val verified = verifiedQuote(candidate, page, stamp, query) ?: relinkedQuote(candidate, page.url)
        return (verified ?: candidate).located(location)
    }

    // Returns null when the deadline has passed, the status is not ok, no seller URL is found, or
    // anything throws.
    internal suspend fun resolveOfferUrl(offer: PriceQuote, opts: SourceOpts, deadline: Long): PriceQuote? = runCatching {
        if (now() >= deadline) return null
        val response = torobFetch(offer.url, opts, "redirect", deadline)
        if (!response.ok) return null
        sellerUrlFromRedirectHtml(response.text())
            ?.let { relinkedQuote(offer, it) }
    }.getOrNull()

    private suspend fun repairLinks(
        kept: List<PriceQuote>, limit: Int, opts: SourceOpts, deadline: Long,
    ): List<PriceQuote> {
        // A limit of 0 or less returns the list as is. Otherwise the first `limit` items are
        // resolved concurrently and the rest are appended in their original order.
        if (limit <= 0) return kept
        return coroutineScope {
            val repaired = kept.take(limit)
                .map { async { resolveOfferUrl(it, opts, deadline) ?: it } }
                .awaitAll()
            repaired + kept.drop(limit)
        }
    }

    internal fun reportSellers(list: List<PriceQuote>, onProgress: ((String, CrawlSourceStatus) -> Unit)?) {
        if (onProgress == null) return
        val seen = HashSet<String>()
        for (quote in list) {
            // Null or blank site names are skipped, and each trimmed name is reported DONE only
            // once.
            val site = quote.siteName?.trim() ?: continue
            if (site.isNotEmpty() && seen.add(site)) onProgress(site, CrawlSourceStatus.DONE)
        }
    }

    private companion object {
        const val SHOP_BUDGET_MS = 45_000L
        const val MIN_SHOP_BUDGET_MS = 5_000L
        const val JSON_PHASE_MAX_MS = 40_000L
        const val API_TIMEOUT_MS = 12_000L
        const val EXPAND_PRODUCTS = 5
        const val EXPAND_PRODUCTS_SHALLOW = 2
        const val EXPAND_PRODUCTS_WITH_CITY = 3
        const val OFFERS_PER_PRODUCT = 6
        const val VERIFY_LIMIT = 3
        const val VERIFY_LIMIT_SHALLOW = 0
        const val IN_PERSON_PRODUCTS = 2
        const val IN_PERSON_ROWS = 4
        const val IN_PERSON_CONTACTS = 3
        /**
         * The cooldown starts at 300_000 ms and is capped at 1_200_000 ms. Escalation resets after
         * 1_800_000 ms.
         */
        const val COOLDOWN_BASE_MS = 300_000L
        const val COOLDOWN_MAX_MS = 1_200_000L
        const val COOLDOWN_ESCALATION_RESET_MS = 30 * 60_000L
        const val COOLDOWN_JITTER_RATIO = 0.25
        const val COOLDOWN_KEY = "torob-cooldown"
        /**
         * These statuses, and only these, call noteBlocked in torobFetch.
         */
        val BLOCK_STATUSES = setOf(429, 490)
        const val SEARCH_BASE = "https://api.torob.com/v4/base-product/search/"
        const val DETAIL_BASE = "https://api.torob.com/v4/base-product/details/"
        // A plain numeric Torob city id, nothing else: the value is spliced
        // into the details `cities=` query parameter and a Cookie header.
        val TOROB_CITY_ID = Regex("""^\d{1,6}$""")
    }
}
