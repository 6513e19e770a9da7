/*
 * Runs keyword searches against a remote JSON search endpoint and turns the responses into price
 * quotes or service providers. Both search paths build a request body, send it through the shared
 * POST helper, throw on a non-OK status and then decode the same response type. Listing search can
 * also pass the server's filter echo to a callback. City ids that fail validation fall back to a
 * fixed default.
 */
package ir.pelvidor.sources

import ir.pelvidor.net.CrawlHeaders
import ir.pelvidor.net.FetchBody
import ir.pelvidor.net.FetchRequest
import ir.pelvidor.net.HttpFetcher
import ir.pelvidor.parse.DivarSearchResponse
import ir.pelvidor.parse.divarEchoOf
import ir.pelvidor.parse.divarSearchBody
import ir.pelvidor.parse.parseDivarForm
import ir.pelvidor.parse.parseDivarListings
import ir.pelvidor.parse.parseDivarServices
import ir.pelvidor.wire.CrawlServiceKind
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource
import ir.pelvidor.wire.ServiceProvider

class DivarSource(http: HttpFetcher, private val now: () -> Long = System::currentTimeMillis) :
    HttpCrawlSource(http), ServiceSource {
    override val name = PriceQuoteSource.DIVAR

    override suspend fun search(query: String, opts: SourceOpts): List<PriceQuote> {
        // The timestamp is taken once, so every quote parsed from this response carries the same
        // time.
        val time = isoAt(now())
        // For example, "12345" is kept, while null, "abc" or "12345678" (eight digits) all become
        // "1".
        val cityId = cityIdOf(opts.cityId)
        val body =
            divarSearchBody(query, cityId, opts.listingKind, opts.vehicleKind, opts.divarForm)
        val res = post(body, opts)
        // error throws IllegalStateException with the HTTP status, so a failed request surfaces as
        // an exception rather than an empty list.
        if (!res.ok) error("divar search ${res.status}")
        val text = res.text()
        // The raw text is kept because the echo step below parses it a second time as a tree.
        val parsed = providerJson.decodeFromString<DivarSearchResponse>(text)
        // Surface the server's own filter echo, only when a divar form was parsed and a callback is set;
        // absent the callback no extra parse is paid. Best-effort: a malformed tree is ignored.
        opts.onDivarEcho?.let { sink ->
            if (parseDivarForm(opts.divarForm) != null) {
                runCatching { divarEchoOf(providerJson.parseToJsonElement(text)) }.getOrNull()
                    ?.let(sink)
            }
        }
        return parseDivarListings(
            parsed,
            query,
            time,
            opts.limit,
            vehicleKind = opts.vehicleKind,
            listingKind = opts.listingKind,
        )
    }

    override suspend fun searchServices(query: String, opts: SourceOpts): List<ServiceProvider> {
        val cityId = cityIdOf(opts.cityId)
        // Service search sends only query, city and the services kind; listing, vehicle and form
        // options are not used.
        val body = divarSearchBody(query, cityId, serviceKind = CrawlServiceKind.SERVICES)
        val res = post(body, opts)
        if (!res.ok) error("divar services search ${res.status}")
        val parsed = providerJson.decodeFromString<DivarSearchResponse>(res.text())
        return parseDivarServices(parsed, query, opts.limit)
    }

    /**
     * Both searches share these headers and honor opts.timeoutMs.
     */
    private suspend fun post(body: String, opts: SourceOpts) = fetch(
        FetchRequest(
            url = SEARCH_URL,
            method = "POST",
            headers = CrawlHeaders.of(
                "Accept" to "application/json",
                "Origin" to "https://divar.ir",
                "Referer" to "https://divar.ir/",
            ),
            body = FetchBody.json(body),
            timeoutMs = opts.timeoutMs,
        ),
        opts,
        "search",
    )

    private fun cityIdOf(raw: String?): String =
        if (raw != null && CITY_ID.matches(raw)) raw else TEHRAN_CITY_ID

    private companion object {
        const val SEARCH_URL = "https://api.divar.ir/v8/postlist/w/search"
        const val TEHRAN_CITY_ID = "1"
        /**
         * Anchored pattern that accepts one to seven digits and nothing else.
         */
        private val CITY_ID = Regex("^\\d{1,7}$")
    }
}
