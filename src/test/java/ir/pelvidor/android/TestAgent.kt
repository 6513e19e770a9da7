/*
 * Builds and connects a FleetClient for an account cookie, for tests that need a second device
 * answering crawls for that account. Its only crawl source waits delayMs and then returns one
 * fixed quote priced 21,000,000 IRT. Connecting is asynchronous, so the function polls connected
 * for up to 10 seconds. It returns the client whether or not the connection came up. Callers own
 * the client, including disconnecting it.
 */
package ir.pelvidor.android

import ir.pelvidor.StandIn
import ir.pelvidor.agent.InMemoryAgentStateStore
import ir.pelvidor.agent.LoopLagMonitor
import ir.pelvidor.fleet.FleetClient
import ir.pelvidor.sources.CrawlSource
import ir.pelvidor.sources.Crawler
import ir.pelvidor.sources.FakeSites
import ir.pelvidor.sources.PartnerSource
import ir.pelvidor.sources.SourceOpts
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay

/** Another phone's crawl agent on the same account: each crawl waits [delayMs], then answers with one Digikala quote. */
fun testAgent(cookie: String, delayMs: Long = 0): FleetClient {
    val source = object : CrawlSource {
        override val name = PriceQuoteSource.DIGIKALA
        override suspend fun search(query: String, opts: SourceOpts): List<PriceQuote> {
            // Holds the crawl in flight for delayMs before answering.
            delay(delayMs)
            return listOf(PriceQuote(name, "digikala.com", "گوشی سامسونگ A55", 21_000_000, Currency.IRT, "https://www.digikala.com/product/dkp-1/", "2024-05-01T10:00:00.000Z"))
        }
    }
    val client = FleetClient(
        StandIn.url, "1.7.9", Crawler(listOf(source), PartnerSource(FakeSites())), FakeSites(),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO), store = InMemoryAgentStateStore(), loopLag = LoopLagMonitor(),
    )
    client.connect(cookie)
    val until = System.currentTimeMillis() + 10_000
    // Gives up silently after 10 seconds; there is no exception, so callers see an unconnected
    // client.
    while (!client.connected && System.currentTimeMillis() < until) Thread.sleep(20)
    return client
}
