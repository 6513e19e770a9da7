package ir.pelvidor.sources

import ir.pelvidor.agent.AgentStateStore
import ir.pelvidor.agent.InMemoryAgentStateStore
import ir.pelvidor.agent.SourceCooldown
import ir.pelvidor.net.FetchRequest
import ir.pelvidor.net.FetchResponse
import ir.pelvidor.net.HttpFetcher
import ir.pelvidor.net.LogMeta
import ir.pelvidor.parse.CandidateShop
import ir.pelvidor.parse.SerpExtract
import ir.pelvidor.parse.ShopPage
import ir.pelvidor.parse.buildGoogleQuote
import ir.pelvidor.parse.gotoInterstitialNext
import ir.pelvidor.parse.isSerpChallenged
import ir.pelvidor.parse.pickCandidates
import ir.pelvidor.parse.resolveGotoCandidate
import ir.pelvidor.text.makeScorer
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Google provider: scrapes a Google search results page, then opens the top
 * candidate shops concurrently and builds a quote from each shop page.
 * Redirecting result links are resolved through [http] before a shop is opened.
 */
class GoogleSource(
    private val scraper: PageScraper,
    store: AgentStateStore = InMemoryAgentStateStore(),
    private val now: () -> Long = System::currentTimeMillis,
    /** Used to resolve redirecting result links and shop locations; without it those steps are skipped. */
    private val http: HttpFetcher? = null,
    /** All inter-request gaps sleep through here so tests can inject a zero-cost clock. */
    private val sleep: suspend (Long) -> Unit = { ms -> delay(ms) },
    /** Jitter source for the cooldown. */
    random: () -> Double = Math::random,
) : CrawlSource {
    override val name = PriceQuoteSource.GOOGLE

    /**
     * Persisted cross-invocation cooldown under [COOLDOWN_KEY]; a caller-injected
     * [store] shares it across requests.
     */
    private val cooldown: SourceCooldown = persistedCooldown(
        store = store,
        key = COOLDOWN_KEY,
        baseMs = COOLDOWN_BASE_MS,
        maxMs = COOLDOWN_MAX_MS,
        escalationResetMs = COOLDOWN_ESCALATION_RESET_MS,
        label = "google",
        jitterRatio = COOLDOWN_JITTER_RATIO,
        now = now,
        random = random,
    )

    /**
     * SERP, then up to [MAX_SHOPS] shops opened concurrently. Captures are
     * logged into [SourceOpts.log] against [name], with a phase tag for the
     * SERP and each shop.
     *
     * Throws while the [cooldown] is active, when the SERP cannot be scraped or
     * read, and when Google challenges the SERP with a captcha (which also
     * escalates the cooldown).
     */
    override suspend fun search(query: String, opts: SourceOpts): List<PriceQuote> {
        // This check comes before any request, so a cooled-down source makes no network traffic.
        if (cooldown.remainingMs() > 0) throw IllegalStateException(cooldown.message())

        val t0 = now()
        // One timestamp taken before the SERP scrape stamps every quote from this search.
        val acquiredAt = isoAt(t0)
        val deadline = t0 + opts.timeoutMs
        // SERP budget is 45% of the timeout, floored at 4 s and capped at SERP_BUDGET_MS. For
        // example, 20 000 ms gives 9 000, 5 000 ms gives 4 000, and 40 000 ms gives 15 000.
        val serpBudget = minOf(SERP_BUDGET_MS, maxOf(4000L, opts.timeoutMs * 45 / 100))
        // A failed scrape or decode throws, so it is neither taken for an empty SERP nor
        // counted as a success by the cooldown.
        val serp = providerJson.decodeFromJsonElement(
            SerpExtract.serializer(),
            scraper.scrape(
                serpUrl(query),
                ScrapeOptions(
                    readyScript = InjectedScripts.SERP_READY,
                    extractScript = InjectedScripts.SERP_EXTRACT,
                    timeoutMs = serpBudget,
                    label = "google:serp",
                    cookies = CONSENT_COOKIES,
                    log = opts.log,
                    logSource = name,
                    logPhase = "serp",
                ),
            ),
        )

        if (isSerpChallenged(serp)) {
            cooldown.noteBlocked()
            throw IllegalStateException("google blocked (captcha)")
        }
        // Any unchallenged SERP counts as success, even one with no usable results.
        cooldown.noteOk()

        val picked = pickCandidates(serp.results, query, MAX_SHOPS)
        if (picked.isEmpty()) return emptyList()

        // All shops open and extract in parallel; each is bounded by the
        // per-shop budget below, derived from the shared deadline.
        val shopBudget = minOf(SHOP_BUDGET_MS, maxOf(MIN_SHOP_BUDGET_MS, deadline - now()))
        val quotes = coroutineScope {
            // All shops run in parallel, and shops that return null are dropped.
            picked.map { cand -> async { openShop(cand, opts, shopBudget, query, acquiredAt) } }.awaitAll().filterNotNull()
        }

        val scorer = makeScorer(query)
        // Quotes are ranked by title relevance to the query before the limit is applied, so the
        // most relevant ones survive the cut.
        return quotes.sortedByDescending { scorer.score(it.title) }.take(opts.limit)
    }

    /**
     * Resolves the candidate, scrapes its shop page and folds in the shop
     * location. Returns null when the candidate does not resolve, the page
     * cannot be extracted, or no quote can be built.
     */
    private suspend fun openShop(
        picked: CandidateShop,
        opts: SourceOpts,
        budgetMs: Long,
        query: String,
        stamp: String,
    ): PriceQuote? {
        val start = now()
        // Leave at least MIN_SHOP_BUDGET_MS of the budget for the shop extract.
        val shop = resolveGoto(picked, opts, start + budgetMs - MIN_SHOP_BUDGET_MS) ?: return null
        val page = runCatching {
            providerJson.decodeFromJsonElement(
                ShopPage.serializer(),
                scraper.scrape(
                    shop.url,
                    ScrapeOptions(
                        readyScript = InjectedScripts.SHOP_READY,
                        extractScript = InjectedScripts.SHOP_EXTRACT,
                        timeoutMs = maxOf(MIN_SHOP_BUDGET_MS, start + budgetMs - now()),
                        label = "google:${shop.host}",
                        log = opts.log,
                        logSource = name,
                        logPhase = "shop",
                        logLabel = shop.host,
                    ),
                ),
            )
        }.getOrNull() ?: return null
        // Location is resolved only when http is present. Fetches go through the log when one is
        // set.
        val location = resolveShopLocation(page, http?.let { opts.location }) { req, phase ->
            opts.log?.fetch(req, LogMeta(name, phase, shop.host)) ?: requireNotNull(http).fetch(req)
        }
        val quote = buildGoogleQuote(page, shop.host, stamp, query) ?: return null
        return quote.located(location)
    }

    /**
     * Resolves a redirecting candidate to its shop: one direct hop, and when
     * Google answers with an interstitial, up to two delayed follow-up hops to
     * the interstitial's next URL.
     */
    private suspend fun resolveGoto(cand: CandidateShop, opts: SourceOpts, deadlineAt: Long): CandidateShop? {
        // Direct candidates need no http and pass through unchanged.
        if (!cand.redirect) return cand
        val http = http ?: return null
        val first = gotoHop(http, cand.url, GOTO_RESOLVE_TIMEOUT_MS, "goto", cand.host, opts) ?: return null
        var resolved = resolveGotoCandidate(cand, first.status, first.location)
        if (resolved != null) return resolved
        // Only a 200 body can hold an interstitial's next URL. Other unresolved statuses end the
        // attempt.
        if (first.status != 200) return null
        val next = gotoInterstitialNext(first.text(), cand.url) ?: return null
        var wait = next.delayMs + GOTO_INTERSTITIAL_MARGIN_MS
        // Example: a 3 000 ms interstitial delay waits 3 500 ms. Any delay above 7 500 ms gives
        // up.
        if (wait > GOTO_INTERSTITIAL_MAX_WAIT_MS) return null
        repeat(2) {
            val remaining = deadlineAt - now()
            // The hop timeout must fit after the wait inside the resolve deadline. The check runs
            // before sleeping, so no time is spent on a hop that cannot complete.
            val timeout = minOf(GOTO_INTERSTITIAL_RETRY_MS, remaining - wait)
            if (timeout < MIN_GOTO_HOP_MS) return null
            sleep(wait)
            val hop = gotoHop(
                http,
                next.url,
                timeout,
                "goto-hop2",
                cand.host,
                opts,
            ) ?: return null
            resolved = resolveGotoCandidate(cand, hop.status, hop.location)
            if (resolved != null) return resolved
            // Only a 400 is treated as "too early" and retried. Any other unresolved status ends
            // resolution.
            if (hop.status != 400) return null
            // The second attempt waits a fixed GOTO_INTERSTITIAL_RETRY_MS instead of the page's
            // delay.
            wait = GOTO_INTERSTITIAL_RETRY_MS
        }
        return null
    }

    /** Single hop fetch, logged when a log is present; failures other than cancellation yield null. */
    private suspend fun gotoHop(
        http: HttpFetcher,
        url: String,
        timeoutMs: Long,
        phase: String,
        host: String,
        opts: SourceOpts,
    ): FetchResponse? {
        // Redirects are not followed, so the status and Location header reach
        // resolveGotoCandidate.
        val req = FetchRequest(url, headers = mapOf("Accept" to "text/html,*/*"), timeoutMs = timeoutMs, followRedirects = false)
        return try {
            (opts.log?.fetch(req, LogMeta(name, phase, host)) ?: http.fetch(req))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled search stops its hops instead of receiving
            // null.
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /** Google search URL for the query with the Persian "buy price" suffix. */
    private fun serpUrl(query: String): String {
        return "https://www.google.com/search?" + queryString(
            "q" to "$query خرید قیمت",
            "hl" to "fa",
            "gl" to "ir",
            "num" to "20",
        )
    }

    private companion object {
        const val COOLDOWN_KEY = "google-cooldown"
        const val COOLDOWN_BASE_MS = 60_000L
        const val COOLDOWN_MAX_MS = 600_000L
        const val COOLDOWN_ESCALATION_RESET_MS = 1_800_000L
        const val COOLDOWN_JITTER_RATIO = 0.25

        /** Cap on the SERP scrape budget. */
        const val SERP_BUDGET_MS = 15_000L

        const val MAX_SHOPS = 5

        /** Per-shop budget cap; aggregate stays bounded by opts.timeoutMs. */
        const val SHOP_BUDGET_MS = 18_000L

        /** Floor for a shop's extract budget after resolve eats its share. */
        const val MIN_SHOP_BUDGET_MS = 5_000L

        /** Consent cookies seeded before the SERP request. */
        val CONSENT_COOKIES = listOf(
            SeedCookie("https://www.google.com", "SOCS", "CAESHAgBEhIaAB", domain = ".google.com"),
            SeedCookie("https://www.google.com", "CONSENT", "YES+cb.20240107-07-p0.en+FX+410", domain = ".google.com"),
        )

        const val GOTO_RESOLVE_TIMEOUT_MS = 4_000L
        const val GOTO_INTERSTITIAL_MARGIN_MS = 500L
        const val GOTO_INTERSTITIAL_MAX_WAIT_MS = 8_000L
        const val GOTO_INTERSTITIAL_RETRY_MS = 4_000L
        const val MIN_GOTO_HOP_MS = 1_000L
    }
}
