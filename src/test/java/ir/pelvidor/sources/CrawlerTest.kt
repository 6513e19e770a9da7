/*
 * Runs Crawler end to end against FakeSites, an HttpFetcher that answers by URL prefix and logs
 * every request, so tests can check both the CrawlResult and what was asked for. Each test wires
 * one or more CrawlSource implementations and a PartnerSource into a Crawler, runs it to
 * completion through `crawl`, and checks quotes, per-source status, progress events, cooldown
 * behaviour, gzipped partner bodies or parsed rates. Because pages chain, routes are listed for
 * every hop a source follows, such as search, details, redirect page and shop page.
 */
package ir.pelvidor.sources

import ir.pelvidor.agent.InMemoryAgentStateStore
import ir.pelvidor.net.FetchRequest
import ir.pelvidor.net.FetchResponse
import ir.pelvidor.net.HttpFetcher
import ir.pelvidor.wire.CrawlRequest
import ir.pelvidor.wire.CrawlResult
import ir.pelvidor.wire.CrawlServiceKind
import ir.pelvidor.wire.CrawlSourceStatus
import ir.pelvidor.wire.PartnerSearchTarget
import ir.pelvidor.wire.PriceQuoteSource
import ir.pelvidor.wire.RateInstrument
import ir.pelvidor.wire.RateSourceName
import ir.pelvidor.wire.RatesRequest
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A web of sites answered from the test: the first route whose prefix the URL starts with answers. */
class FakeSites(vararg routes: Pair<String, (FetchRequest) -> FetchResponse>) : HttpFetcher {
    /**
     * Order matters: the first matching prefix wins, so a broad prefix listed earlier would shadow
     * a narrower one.
     */
    private val routes = routes.toList()
    /**
     * Every request, matched or not, is logged; tests read it to prove that a request did or did
     * not happen.
     */
    val requests = mutableListOf<FetchRequest>()

    override suspend fun fetch(request: FetchRequest): FetchResponse {
        // The lock guards the shared list in case fetches run concurrently.
        synchronized(requests) { requests += request }
        // An unmatched URL gets a 404 with an empty body, so a source sees a failed response
        // rather than an exception.
        val route = routes.firstOrNull { request.url.startsWith(it.first) } ?: return respond(404, "")(request)
        return route.second(request)
    }

    companion object {
        /**
         * Returns a handler, so one route can answer many requests. The final URL echoes the
         * request, so no redirect is ever simulated at the HTTP level.
         */
        fun respond(status: Int, body: String, type: String = "application/json"): (FetchRequest) -> FetchResponse =
            { FetchResponse(status, it.url, type, body.toByteArray()) }
        fun json(body: String) = respond(200, body)
        fun html(body: String) = respond(200, body, "text/html")
    }
}

class CrawlerTest {
    /**
     * The JSON-LD price of 209,000,000 IRR is 20,900,000 toman, which lets the Emalls test tell
     * the shop's price from the listed 21,000,000.
     */
    private val shopPage = """<html><head><script type="application/ld+json">{"@type":"Product","name":"گوشی A55",
        "offers":{"@type":"Offer","price":"209000000","priceCurrency":"IRR"}}</script></head><body>گوشی A55</body></html>"""

    /**
     * Progress callbacks are appended under a lock because they may arrive from several
     * coroutines; with no list they are ignored.
     */
    private fun crawl(crawler: Crawler, req: CrawlRequest, progress: MutableList<SourceProgress>? = null): CrawlResult =
        runBlocking { crawler.run(req, onProgress = { p -> progress?.let { synchronized(it) { it += p } } }) }

    /**
     * The PartnerSource shares the same fetcher, so every request from the crawl lands in one log.
     */
    private fun only(source: CrawlSource, http: HttpFetcher) = Crawler(listOf(source), PartnerSource(http))

    /**
     * Search gives k1, details give the shop offer, and the offer's torob.com/r/1 page carries a
     * location.replace script. That script's target becomes the quote URL, and its host becomes
     * the site.
     */
    @Test fun torobExpandsProductsAndRelinksOffersToTheSeller() {
        val sites = FakeSites(
            "https://api.torob.com/v4/base-product/search/" to FakeSites.json(
                """{"results":[{"name1":"گوشی A55","price":21000000,"web_client_absolute_url":"/p/k1/a55/","random_key":"k1"}]}"""),
            "https://api.torob.com/v4/base-product/details/" to FakeSites.json(
                """{"products_info":{"result":[{"shop_name":"شاپ","shop_name2":"shop.ir","price":20900000,"availability":true,"page_url":"https://torob.com/r/1"}]}}"""),
            "https://torob.com/r/1" to FakeSites.html("<script>location.replace('https://shop.ir/p/a55')</script>"),
        )
        val progress = mutableListOf<SourceProgress>()
        val result = crawl(only(TorobSource(sites), sites), CrawlRequest("c1", "گوشی A55", listOf(PriceQuoteSource.TOROB)), progress)
        val quote = result.quotes.single()
        assertEquals("https://shop.ir/p/a55" to "shop.ir", quote.url to quote.site)
        assertEquals(20_900_000L, quote.price)
        // Progress is reported per shop, labelled with the shop's name, and ends in DONE.
        assertTrue(progress.any { it.label == "شاپ" && it.status == CrawlSourceStatus.DONE })
    }

    /**
     * The search route returns results only for URLs with shop_type=offline, so the single quote
     * must come through the in-store path.
     */
    @Test fun torobInStoreSearchCoversTheCityAndAddsShopContacts() {
        val sites = FakeSites(
            "https://api.torob.com/v4/base-product/search/" to { req ->
                val inStore = req.url.contains("shop_type=offline")
                FetchResponse(200, req.url, "application/json", (if (inStore)
                    """{"results":[{"name1":"گوشی A55","price":20500000,"random_key":"k1","delivery_city_flag":"offline"}]}"""
                else """{"results":[]}""").toByteArray())
            },
            "https://api.torob.com/v4/base-product/details/" to FakeSites.json(
                """{"products_in_store_info":{"result":[{"prk":"lk-1","shop_name":"فروشگاه مرکزی","price":20500000,"address":"تهران، بازار"}]}}"""),
            "https://api.torob.com/v4/product-in-store/contact-info/" to FakeSites.json(
                """{"phone":"021-5555","address":"تهران، بازار، پلاک ۲"}"""),
        )
        // torobCityId "1" must reach the details call as the cookie deliver_city=1 and come back
        // as torobCityCovered.
        val req = CrawlRequest("c1", "گوشی A55", listOf(PriceQuoteSource.TOROB), torobCityId = "1")
        val result = crawl(only(TorobSource(sites), sites), req)
        assertEquals("1", result.torobCityCovered)
        val quote = result.quotes.single()
        assertEquals(true, quote.inPerson)
        // The phone comes from the contact-info call, not from the details row.
        assertEquals(listOf("021-5555"), quote.shopPhones)
        assertTrue(sites.requests.any { it.url.startsWith("https://api.torob.com/v4/base-product/details/") && it.headers["Cookie"] == "deliver_city=1" })
    }

    /**
     * The state store is shared between both runs, which is what lets the 429 from the first run
     * block the second.
     */
    @Test fun torobCoolsDownAfterA429() {
        val sites = FakeSites("https://api.torob.com/" to FakeSites.respond(429, ""))
        val crawler = only(TorobSource(sites, store = InMemoryAgentStateStore()), sites)
        val req = CrawlRequest("c1", "گوشی", listOf(PriceQuoteSource.TOROB))
        assertFalse(crawl(crawler, req).sources!!.single().ok)
        // The count is taken between runs; an unchanged count after the second run means the
        // cooldown stopped all fetching.
        val asked = sites.requests.size
        val second = crawl(crawler, req.copy(id = "c2")).sources!!.single()
        assertFalse(second.ok)
        assertTrue(second.error!!, second.error!!.contains("torob"))
        assertEquals(asked, sites.requests.size) // no request while cooling down
    }

    /**
     * 210,000,000 rial gives 21,000,000 toman, and the variant's seller title replaces the default
     * site name.
     */
    @Test fun digikalaReadsProducts() {
        val sites = FakeSites("https://api.digikala.com/discovery/api/v1/search" to FakeSites.json(
            """{"data":{"products":[{"id":1,"title_fa":"گوشی A55","status":"marketable","url":{"uri":"/product/dkp-1/"},
               "default_variant":{"status":"marketable","seller":{"title":"فروشنده"},"price":{"selling_price":210000000}}}]}}"""))
        val quote = crawl(only(DigikalaSource(sites), sites), CrawlRequest("c1", "گوشی A55", listOf(PriceQuoteSource.DIGIKALA))).quotes.single()
        assertEquals(21_000_000L, quote.price)
        assertEquals("فروشنده", quote.siteName)
    }

    /**
     * The esrever field holds the click URL reversed. The click page's link gives the shop URL
     * with its utm parameter kept, and the shop page is then fetched.
     */
    @Test fun emallsResolvesTheClickAndReadsTheShopPage() {
        val sites = FakeSites(
            "https://emalls.ir/swservice/specialshopproduct" to FakeSites.json(
                """[{"title":"گوشی A55","shopName":"شاپ","price":"21000000","esrever":"${"https://emalls.ir/click/1".reversed()}"}]"""),
            "https://emalls.ir/click/1" to FakeSites.html("""<a href="https://shop.ir/p/a55?utm_source=Emalls">shop</a>"""),
            "https://shop.ir/p/a55" to FakeSites.html(shopPage),
        )
        val quote = crawl(only(EmallsSource(sites), sites), CrawlRequest("c1", "گوشی A55", listOf(PriceQuoteSource.EMALLS))).quotes.single()
        assertEquals("https://shop.ir/p/a55?utm_source=Emalls", quote.url)
        // Because the price was read from the live shop page, priceCached is false, unlike a quote
        // built only from the listing.
        assertEquals(20_900_000L, quote.price) // the shop page's own price wins over the listed one
        assertEquals(false, quote.priceCached)
    }

    /**
     * GoogleSource reads through a PageScraper, not the fetcher. The results page yields a
     * Digikala result that is skipped, and shop pages return JSON-LD strings priced in IRT that
     * are taken as toman unchanged.
     */
    @Test fun googlePicksShopsFromTheResultsPage() {
        val scraper = object : PageScraper {
            override suspend fun scrape(url: String, opts: ScrapeOptions): JsonElement =
                if (url.startsWith("https://www.google.com/search")) Json.parseToJsonElement("""{"url":"$url","results":[
                    {"url":"https://shop.ir/p/a55","title":"گوشی A55","display":"https://shop.ir"},
                    {"url":"https://www.digikala.com/p/1","title":"گوشی A55","display":"https://www.digikala.com"}]}""")
                else buildJsonObject {
                    put("url", url)
                    putJsonArray("jsonLd") { add("""{"@type":"Product","name":"گوشی A55","offers":{"price":"20900000","priceCurrency":"IRT"}}""") }
                }
        }
        val quote = crawl(Crawler(listOf(GoogleSource(scraper)), PartnerSource(FakeSites())), CrawlRequest("c1", "گوشی A55", listOf(PriceQuoteSource.GOOGLE))).quotes.single()
        assertEquals("shop.ir" to 20_900_000L, quote.site to quote.price)
        // A results page that can't be read fails the source instead of finding nothing.
        val failing = object : PageScraper {
            override suspend fun scrape(url: String, opts: ScrapeOptions): JsonElement = throw IllegalStateException("extract produced nothing")
        }
        val failed = crawl(Crawler(listOf(GoogleSource(failing)), PartnerSource(FakeSites())), CrawlRequest("c2", "گوشی A55", listOf(PriceQuoteSource.GOOGLE)))
        assertFalse(failed.sources!!.single().ok)
    }

    /**
     * The routes embed brand=pride and the path pride.json for the query "پراید", so the test
     * passes only if the query maps to that brand slug.
     */
    @Test fun bamaAndHamrahSearchTheCarBrand() {
        val sites = FakeSites(
            "https://bama.ir/cad/api/search?category=car&brand=pride" to FakeSites.json(
                """{"data":{"ads":[{"type":"ad","detail":{"title":"پراید","year":"1398","url":"/car/x"},"price":{"price":"280000000"}}]}}"""),
            "https://www.hamrah-mechanic.com/cars-for-sale/" to FakeSites.html("""<script>{"buildId":"b7"}</script>"""),
            "https://www.hamrah-mechanic.com/_next/data/b7/cars-for-sale/pride.json" to FakeSites.json(
                """{"pageProps":{"cars":{"list":[{"carNamePersian":"پراید 131","price":250000000,"exhibitionDetailUrl":"/c/1"}]}}}"""),
        )
        val crawler = Crawler(listOf(BamaSource(sites), HamrahSource(sites)), PartnerSource(sites))
        val result = crawl(crawler, CrawlRequest("c1", "پراید", listOf(PriceQuoteSource.BAMA, PriceQuoteSource.HAMRAH)))
        assertEquals(listOf("https://bama.ir/car/x", "https://www.hamrah-mechanic.com/c/1"), result.quotes.map { it.url })
    }

    /**
     * Listings and services hit the same search route, so the last request body is checked to
     * confirm the services query was sent.
     */
    @Test fun divarListingsAndServices() {
        val sites = FakeSites("https://api.divar.ir/v8/postlist/w/search" to FakeSites.json(
            """{"list_widgets":[{"widget_type":"POST_ROW","data":{"title":"پراید ۱۳۱","middle_description_text":"۲۸۰٬۰۰۰٬۰۰۰ تومان",
               "bottom_description_text":"دقایقی پیش در تهران","action":{"payload":{"token":"AbC1"}}}}]}"""))
        val crawler = only(DivarSource(sites), sites)
        assertEquals("https://divar.ir/v/AbC1", crawl(crawler, CrawlRequest("c1", "پراید", listOf(PriceQuoteSource.DIVAR))).quotes.single().url)
        val services = crawl(crawler, CrawlRequest("c2", "پراید", serviceKind = CrawlServiceKind.SERVICES))
        assertEquals("تهران", services.providers!!.single().location)
        assertTrue(sites.requests.last().body!!.text.contains("\"services\""))
    }

    @Test fun partnerPagesComeBackGzipped() {
        val sites = FakeSites("https://partner.ir/" to FakeSites.json("""{"items":[1,2]}"""))
        val bodies = mutableMapOf<String, ByteArray>()
        val req = CrawlRequest("c1", "x", listOf(PriceQuoteSource.DIGIKALA), partners = listOf(
            PartnerSearchTarget("p1", "partner", "https://partner.ir/api?q=x", 5_000, 1_000),
            PartnerSearchTarget("p2", "bad", "file:///etc/passwd", 5_000, 1_000),
        ))
        val result = runBlocking { Crawler(emptyList(), PartnerSource(sites)).run(req, partnerBodies = bodies) }
        assertEquals(listOf(true, false), result.partnerPages!!.sortedBy { it.id }.map { it.ok })
        assertEquals("""{"items":[1,2]}""", GZIPInputStream(bodies.getValue("p1").inputStream()).readBytes().decodeToString())
    }

    /**
     * Sources are taken in turn: DIGIKALA a1, BAMA a1 (a repeat URL, dropped), DIGIKALA a2, BAMA
     * b2. The limit of 3 then gives a1, a2, b2, and DIVAR, which has no source, reports
     * "unsupported".
     */
    @Test fun resultsInterleaveSourcesDedupeUrlsAndKeepTheLimit() {
        fun fixed(name: PriceQuoteSource, vararg urls: String) = object : CrawlSource {
            override val name = name
            override suspend fun search(query: String, opts: SourceOpts) = urls.map {
                ir.pelvidor.wire.PriceQuote(name, "s", "t", 1, ir.pelvidor.wire.Currency.IRT, it, "now")
            }
        }
        val crawler = Crawler(listOf(fixed(PriceQuoteSource.DIGIKALA, "a1", "a2", "a3"), fixed(PriceQuoteSource.BAMA, "a1", "b2")), PartnerSource(FakeSites()))
        val result = crawl(crawler, CrawlRequest("c1", "q", listOf(PriceQuoteSource.DIGIKALA, PriceQuoteSource.BAMA, PriceQuoteSource.DIVAR), limit = 3))
        assertEquals(listOf("a1", "a2", "b2"), result.quotes.map { it.url })
        assertEquals("unsupported", result.sources!!.single { it.source == PriceQuoteSource.DIVAR }.error)
        assertEquals(false, result.partial) // one of three failed
    }

    /**
     * 600,000 rial gives 60,000 toman for USD. TGJU has no route, gets a 404 and reports not ok,
     * and source statuses follow the requested order.
     */
    @Test fun ratesReadTheCbiPage() {
        val sites = FakeSites("https://www.cbi.ir/" to FakeSites.html(
            "<html><body>نرخ ارز<table><tr><td>1</td><td>USD</td><td>دلار</td><td>600,000</td></tr></table></body></html>"))
        val outcome = runBlocking { RatesSource(sites, null).fetch(RatesRequest("r1", listOf(RateSourceName.CBI, RateSourceName.TGJU))) }
        assertEquals(listOf(RateInstrument.USD to 60_000.0), outcome.result.quotes.map { it.instrument to it.price })
        assertEquals(listOf(true, false), outcome.result.sources!!.map { it.ok })
    }
}
