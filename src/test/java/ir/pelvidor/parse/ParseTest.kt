/*
 * Exercises the parsing layer without any network: each test builds a raw body as a literal
 * (Divar, Bama or Hamrah JSON, Digikala products, Emalls rows, Torob results and offers, search
 * results, shop HTML, or a CBI rate table) and passes it to one parser. It then checks the quotes,
 * offers, providers or rates that come back. Only the shared `json` decoder and the fixed `now`
 * instant are common state, and `now` is both the stamp written into quotes and the reference
 * point for relative dates.
 */
package ir.pelvidor.parse

import ir.pelvidor.text.parsePrice
import ir.pelvidor.text.parsePriceDate
import ir.pelvidor.wire.CrawlListingKind
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.PriceQuoteSource
import ir.pelvidor.wire.RateInstrument
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class ParseTest {
    /**
     * Fixtures carry more fields than the response classes may declare, so unknown keys must not
     * fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Fixed reference instant; the expected dates in pricesAndDatesAreParsed are computed from it,
     * so changing it changes them.
     */
    private val now = "2024-05-01T10:00:00.000Z"

    private fun divarRow(title: String, mid: String, top: String = "", bottom: String = "", token: String = "AbC1") =
        """{"widget_type":"POST_ROW","data":{"title":"$title","middle_description_text":"$mid",
           "top_description_text":"$top","bottom_description_text":"$bottom","image_url":"http://x/1.jpg",
           "action":{"payload":{"token":"$token"}}}}"""

    /**
     * The 280,000,000 toman row is kept, the 500,000 toman row falls below the floor and is
     * dropped, and the TITLE_ROW widget has no data and yields nothing.
     */
    @Test fun divarListingsGiveQuotesAboveTheCarFloor() {
        val body = """{"list_widgets":[${divarRow("پراید ۱۳۱", "۲۸۰٬۰۰۰٬۰۰۰ تومان", bottom = "در تهران")},
            ${divarRow("پراید اسباب‌بازی", "۵۰۰٬۰۰۰ تومان", token = "t2")},{"widget_type":"TITLE_ROW"}]}"""
        val quotes = parseDivarListings(json.decodeFromString(body), "پراید", now, 8)
        assertEquals(1, quotes.size)
        val q = quotes.single()
        assertEquals(PriceQuoteSource.DIVAR, q.source)
        assertEquals(280_000_000L, q.price)
        assertEquals("https://divar.ir/v/AbC1", q.url)
        assertEquals("تهران", q.shopCityText)
        assertNull(q.image) // only https images are kept
    }

    /**
     * In rent mode the deposit in the top text becomes price and the amount in the middle text
     * becomes monthlyPrice; a middle text with no number gives a monthly price of 0.
     */
    @Test fun divarRentRowsReadDepositAndMonthlyRent() {
        val body = """{"list_widgets":[${divarRow("آپارتمان ۷۰ متر", "اجاره: ۱۵٬۰۰۰٬۰۰۰ تومان", top = "ودیعه: ۵۰۰٬۰۰۰٬۰۰۰ تومان")},
            ${divarRow("آپارتمان ۹۰ متر", "رهن کامل", top = "ودیعه: ۱٬۰۰۰٬۰۰۰٬۰۰۰ تومان", token = "t2")}]}"""
        val quotes = parseDivarListings(json.decodeFromString(body), "آپارتمان", now, 8, listingKind = CrawlListingKind.RESIDENTIAL_RENT)
        assertEquals(listOf(500_000_000L to 15_000_000L, 1_000_000_000L to 0L), quotes.map { it.price to it.monthlyPrice })
    }

    /**
     * The bottom text is split into a posted-time part and a place part, so the time phrase and
     * the city land in separate fields.
     */
    @Test fun divarServicesSplitPostedTimeAndPlace() {
        val body = """{"list_widgets":[${divarRow("لوله‌کشی شبانه‌روزی", "", bottom = "لحظاتی پیش در تهران")}]}"""
        val p = parseDivarServices(json.decodeFromString(body), "لوله کشی", 5).single()
        assertEquals("https://divar.ir/v/AbC1", p.url)
        assertEquals("لحظاتی پیش", p.postedAt)
        assertEquals("تهران", p.location)
    }

    @Test fun bamaAdsJoinTitleAndResolveUrl() {
        val body = """{"data":{"ads":[
            {"type":"ad","detail":{"title":"پراید","subtitle":"SE | 1398","url":"/car/detail-x","image":"https://img/1.jpg"},"price":{"price":"280,000,000"}},
            {"type":"banner","detail":{"title":"پراید","url":"/car/b"},"price":{"price":300000000}}]}}"""
        val q = parseBamaListings(json.decodeFromString(body), "پراید", now, 8).single()
        assertEquals("پراید SE 1398", q.title)
        assertEquals("https://bama.ir/car/detail-x", q.url)
        assertEquals(280_000_000L, q.price)
        assertEquals("https://img/1.jpg", q.image)
    }

    /**
     * The isSold entry is dropped; the relative detail URL is resolved against the Hamrah host and
     * prices come out in toman.
     */
    @Test fun hamrahDropsSoldCars() {
        val body = """{"pageProps":{"cars":{"list":[
            {"carNamePersian":"پراید 131","price":280000000,"exhibitionDetailUrl":"/cars-for-sale/x/123","isSold":false},
            {"carNamePersian":"پراید 111","price":250000000,"exhibitionDetailUrl":"/cars-for-sale/x/124","isSold":true}]}}}"""
        val q = parseHamrahListings(json.decodeFromString(body), "پراید", now, 8).single()
        assertEquals("https://www.hamrah-mechanic.com/cars-for-sale/x/123", q.url)
        assertEquals(Currency.IRT, q.currency)
    }

    /**
     * Rial prices are divided by ten and rounded: 123,456,785 / 10 = 12,345,678.5 becomes
     * 12,345,679. The stop_production product is dropped.
     */
    @Test fun digikalaRialPricesBecomeTomanAndUnmarketableDrop() {
        val body = """{"data":{"products":[
            {"id":1,"title_fa":"گوشی A55","status":"marketable","url":{"uri":"/product/dkp-1/"},
             "default_variant":{"status":"marketable","price":{"selling_price":123456785}}},
            {"id":2,"title_fa":"گوشی A55 آبی","status":"stop_production","url":{"uri":"/product/dkp-2/"},
             "default_variant":{"price":{"selling_price":100}}}]}}"""
        // rankProducts takes the decoded product list directly, and with no seller present
        // siteName falls back to the store's own name.
        val products = json.decodeFromString<DigikalaSearchResponse>(body).data!!.products!!
        val q = rankProducts(products, "گوشی A55", now, 8).single()
        assertEquals(12_345_679L, q.price)
        assertEquals("https://www.digikala.com/product/dkp-1/", q.url)
        assertEquals("دیجی‌کالا", q.siteName)
    }

    /**
     * The fourth row field holds the click URL reversed, and parseOffers reverses it back; the row
     * whose shop name is Digikala is skipped.
     */
    @Test fun emallsOffersReverseTheirClickUrlAndSkipDigikala() {
        val rows = listOf(
            SpecialShopRow("گوشی A55", "شاپ", "۲۱٬۱۵۳٬۰۰۰ تومان", "https://shop.ir/p/1".reversed()),
            SpecialShopRow("گوشی A55", "دیجیکالا", "20000000", "https://digikala.com/p".reversed()),
        )
        val offer = parseOffers(rows, "گوشی A55", 5).single()
        assertEquals("https://shop.ir/p/1", offer.clickUrl)
        assertEquals(21_153_000L, offer.price)
        val q = offerToQuote(offer, "https://www.shop.ir/p/1", now)
        assertEquals("shop.ir", q.site)
        assertEquals(true, q.priceCached)
    }

    /**
     * k0's name does not match the query and k2 has no price, so only k1 survives, with its
     * relative URL resolved on torob.com.
     */
    @Test fun torobRanksMatchesAndKeepsCheapestOfferPerShop() {
        val results = listOf(
            TorobSearchResult(name1 = "کتاب آشپزی", price = 100_000, randomKey = "k0"),
            TorobSearchResult(name1 = "گوشی A55", price = 21_000_000, shopText = "در 12 فروشگاه", webClientAbsoluteUrl = "/p/k1/a55/", randomKey = "k1"),
            TorobSearchResult(name1 = "گوشی A55 بی‌قیمت", randomKey = "k2"),
        )
        val ranked = rankSearchResults(results, "گوشی A55", now)
        assertEquals(listOf("k1"), ranked.map { it.randomKey })
        assertEquals("https://torob.com/p/k1/a55/", ranked.single().summary?.url)
        val offers = listOf(
            TorobOffer("شاپ", "shop.ir", 21_000_000, true, false, "https://torob.com/r/1"),
            TorobOffer("شاپ", "shop.ir", 20_900_000, true, false, "https://torob.com/r/2"),
            TorobOffer("دیگر", "o.ir", 20_000_000, true, true, "https://torob.com/r/3"),
        )
        // Both offers from shop.ir collapse to the cheaper 20,900,000. The 20,000,000 offer, whose
        // second flag is true, is dropped although it is cheapest.
        val quotes = offersToQuotes(offers, TorobBase("گوشی A55"), now, 6)
        assertEquals(listOf(20_900_000L), quotes.map { it.price })
    }

    /**
     * The Google redirect is unwrapped to shop1.ir, Digikala and Instagram are skipped, and the
     * second shop1.ir result is dropped as a repeat host. shop2.ir is still kept although its
     * title does not match, and result order is preserved.
     */
    @Test fun serpPicksUnwrapGoogleAndSkipKnownSites() {
        val results = listOf(
            SerpResult("https://www.google.com/url?q=https://shop1.ir/p/a55&sa=U", "گوشی A55 قیمت", "shop1.ir"),
            SerpResult("https://www.digikala.com/product/dkp-1/", "گوشی A55", "digikala.com"),
            SerpResult("https://shop1.ir/other", "گوشی A55", "shop1.ir"),
            SerpResult("https://www.instagram.com/a55", "گوشی A55", "instagram.com"),
            SerpResult("https://shop2.ir/x", "کتاب", "shop2.ir"),
        )
        assertEquals(listOf("shop1.ir", "shop2.ir"), pickCandidates(results, "گوشی A55", 5).map { it.host })
    }

    /**
     * The JSON-LD price of 210,000,000 IRR becomes 21,000,000 toman, matching the displayed span.
     * The relative contact link is resolved against the page URL. In the seal link "&amp;" is
     * decoded and the "code" parameter comes back as "Code".
     */
    @Test fun shopPageHtmlIsReadForPriceSellerAndSeal() {
        val html = """<html><head><meta property="og:image" content="https://shop.ir/a55.jpg">
            <script type="application/ld+json">{"@type":"Product","name":"Galaxy A55",
              "offers":{"@type":"Offer","price":"210000000","priceCurrency":"IRR"}}</script></head>
            <body><h1>Galaxy A55</h1><span class="price">۲۱٬۰۰۰٬۰۰۰ تومان</span>
            <address>تهران، خیابان ولیعصر، پلاک ۱۰</address>
            <a href="tel:021-12345678">تماس</a> <a href="/contact-us">تماس با ما</a>
            <a href="https://trustseal.enamad.ir/?id=12345&amp;code=AbCd1234"><img></a></body></html>"""
        val page = shopPageFromHtml(html, "https://shop.ir/p/1")
        assertEquals(ShopPrice(21_000_000L, "Galaxy A55"), readShopPrice(page))
        assertEquals("https://shop.ir/a55.jpg", readShopImage(page))
        assertEquals("تهران، خیابان ولیعصر، پلاک ۱۰", readShopAddress(page))
        assertEquals(listOf("021-12345678"), readShopPhones(page))
        assertEquals("https://shop.ir/contact-us", page.contactUrl)
        assertEquals("https://trustseal.enamad.ir/?id=12345&Code=AbCd1234", readTrustSealUrl(page))
    }

    /**
     * Read as IRR, the meta price 2,100,000 would be 210,000 toman, but the displayed price shows
     * the same figure in toman, so the figure is kept as toman.
     */
    @Test fun shopPriceFixesTenfoldRialMislabelFromDisplayedPrice() {
        val page = ShopPage(url = "https://shop.ir/p/1", metaPrice = "2100000", metaCurrency = "IRR", displayPrices = listOf("2,100,000 تومان"))
        assertEquals(2_100_000L, readShopPrice(page)?.price)
    }

    /**
     * The fourth cell is a rial rate divided by ten. The "JPY (100)" row quotes 100 units, so
     * 400,000 / 10 / 100 gives 400 toman per yen, and USD gives 600,000 / 10 = 60,000.
     */
    @Test fun cbiRatesAreTomanPerUnit() {
        val html = "<table><tr><td>1</td><td>USD</td><td>دلار</td><td>۶۰۰٬۰۰۰</td></tr>" +
            "<tr><td>2</td><td>JPY (100)</td><td>ین</td><td>400,000</td></tr></table>"
        assertEquals(listOf(RateInstrument.USD to 60_000.0, RateInstrument.JPY to 400.0), parseCbiRates(html).map { it.instrument to it.price })
    }

    /**
     * The currency word decides IRR or IRT. "3 hours ago" counted from 10:00Z gives 07:00Z, a
     * Solar Hijri date maps to 2024-01-09, and text with no date gives null.
     */
    @Test fun pricesAndDatesAreParsed() {
        assertEquals(1_250_000L to Currency.IRR, parsePrice("۱٬۲۵۰٬۰۰۰ ریال")?.let { it.price to it.currency })
        assertEquals(Currency.IRT, parsePrice("21,000,000 تومان")?.currency)
        val nowMs = Instant.parse(now).toEpochMilli()
        assertEquals("2024-05-01T07:00:00.000Z", parsePriceDate("۳ ساعت پیش", nowMs))
        assertTrue(parsePriceDate("19 دی 1402", nowMs)!!.startsWith("2024-01-09"))
        assertNull(parsePriceDate("بدون تاریخ", nowMs))
    }
}
