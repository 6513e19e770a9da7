/*
 * Runs FleetClient agents against StandIn. Each test signs up an account and connects agents with
 * its session cookie. It then drives the server through chat or fleet calls and checks three
 * things: what the agent answered, what it recorded on the server, and what it keeps in its state
 * store. Agents built through agent() share one IO scope and are kept in clients, so the After
 * hook disconnects them before cancelling the scope. The class setup points crawling at StandIn's
 * sites.
 */
package ir.pelvidor.fleet

import ir.pelvidor.StandIn
import ir.pelvidor.agent.FileAgentStateStore
import ir.pelvidor.agent.InMemoryAgentStateStore
import ir.pelvidor.agent.LoopLagMonitor
import ir.pelvidor.chat.ApiClient
import ir.pelvidor.chat.AuthApi
import ir.pelvidor.chat.ChatApi
import ir.pelvidor.chat.ChatStream
import ir.pelvidor.chat.ConversationState
import ir.pelvidor.chat.ConversationStore
import ir.pelvidor.chat.MemorySessionCookies
import ir.pelvidor.sources.CrawlSource
import ir.pelvidor.sources.Crawler
import ir.pelvidor.sources.FakeSites
import ir.pelvidor.sources.PartnerSource
import ir.pelvidor.sources.SourceOpts
import ir.pelvidor.wire.Attachment
import ir.pelvidor.wire.ChatLocale
import ir.pelvidor.wire.CrawlSourceStatus
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.MessageStatus
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ir.pelvidor.agent.AgentStateStore
import ir.pelvidor.wire.ChatMessage
import ir.pelvidor.net.OkHttpFetcher
import ir.pelvidor.sources.DigikalaSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.BeforeClass

class FleetClientTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Only agents made by agent() are added here; a client built directly must be disconnected by
     * its own test.
     */
    private val clients = mutableListOf<FleetClient>()

    @After fun stop() {
        clients.forEach { it.disconnect() }
        scope.cancel()
    }

    /** A new stand-in account's session cookie. */
    private suspend fun account(): String {
        val cookies = MemorySessionCookies()
        AuthApi(ApiClient(StandIn.url, cookies, "test")).signUp("Agent", "agent-${UUID.randomUUID()}@test.ir", "password1", null)
        // Sign-up's Set-Cookie lands in this jar; the !! throws if no cookie was set.
        return cookies.header()!!
    }

    /** An agent that crawls the stand-in's sites over HTTP, connected with [cookie]. */
    private suspend fun agent(cookie: String, sources: List<CrawlSource>, store: AgentStateStore = InMemoryAgentStateStore()): FleetClient {
        val http = OkHttpFetcher()
        // One OkHttpFetcher serves both the partner source and the client's own fetching.
        val client = FleetClient(StandIn.url, "1.7.9", Crawler(sources, PartnerSource(http)), http, scope = scope, store = store, loopLag = LoopLagMonitor())
        clients += client
        client.connect(cookie)
        // Waits up to 10 seconds for the socket; a timeout throws and fails the test.
        withTimeout(10_000) { while (!client.connected) delay(50) }
        return client
    }

    /**
     * Parses StandIn's raw reply; a reply that is not a JSON object throws.
     */
    private fun call(path: String, cookie: String? = null, body: String? = null): JsonObject =
        Json.parseToJsonElement(StandIn.call(path, cookie, body)).jsonObject

    /**
     * Reads what the server recorded, one array per kind; a kind that is absent throws at the !!.
     */
    private fun records(kind: String) = call("/stand-in/records")[kind]!!.jsonArray.map { it.jsonObject }

    /** Sends [text] in a new chat session and waits for the assistant's answer to settle. */
    private suspend fun ask(cookie: String, text: String, before: suspend () -> Unit = {}): ChatMessage {
        // Loads the agent's cookie into a fresh jar, so the chat runs as the same account the
        // agent serves.
        val chat = ChatApi(ApiClient(StandIn.url, MemorySessionCookies().apply { accept(listOf(cookie)) }, "test"))
        val session = chat.createSession().id
        chat.send(session, text, ChatLocale.FA)
        // before runs after the send, while the crawl may be in flight, so a test can disconnect
        // or reconnect agents mid-answer.
        before()
        return withTimeout(30_000) {
            while (true) {
                // The last message is the assistant reply; any status other than PENDING ends the
                // wait.
                val answer = chat.listMessages(session).last()
                if (answer.status != MessageStatus.PENDING) return@withTimeout answer
                delay(100)
            }
            // The loop leaves only through return@withTimeout or the 30-second timeout; this
            // trailing call gives the block the type ChatMessage.
            @Suppress("UNREACHABLE_CODE") error("unreachable")
        }
    }

    @Test fun ratesAndProbeAreAnsweredThroughTheAgent() = runBlocking {
        val cookie = account()
        // An agent with no crawl sources: rates and probe requests are answered by the agent's own
        // fetching, not by a source.
        agent(cookie, emptyList())
        val rates = call("/fleet/rates", cookie, """{"sources":["cbi","tgju"],"timeoutMs":10000}""")
        // The CBI table is read into quotes; the first other page is shipped whole for the server to read.
        assertTrue(rates["quotes"]!!.jsonArray.isNotEmpty())
        assertEquals("tgju", rates["pageSource"]!!.jsonPrimitive.content)
        // A positive gzipBytes shows that a compressed page was actually shipped.
        assertTrue(rates["pageGzip"]!!.jsonObject["gzipBytes"]!!.jsonPrimitive.int > 0)
        val probe = call("/fleet/probe", cookie, """{"url":"https://setareh-mobile.ir/p/a55","mode":"fetch","timeoutMs":10000,"maxBytes":100000}""")
        // In fetch mode the probe of a page on the StandIn sites reports ok with HTTP 200.
        assertEquals(true to 200, probe["ok"]!!.jsonPrimitive.boolean to probe["status"]!!.jsonPrimitive.int)
    }

    @Test fun aResultMissedWhileOfflineIsSentOnReconnect() = runBlocking {
        val cookie = account()
        // A file-backed store in a temp directory, passed to both agents so the second sees what
        // the first saved.
        val store = FileAgentStateStore(createTempDirectory("agent-state").toFile())
        val digikala = DigikalaSource(OkHttpFetcher())
        val started = CompletableDeferred<Unit>()
        // Delegates everything to the real source, but signals when a search starts and holds it
        // one second, leaving time to disconnect mid-crawl.
        val slow = object : CrawlSource by digikala {
            override suspend fun search(query: String, opts: SourceOpts): List<PriceQuote> {
                started.complete(Unit)
                delay(1_000)
                return digikala.search(query, opts)
            }
        }
        // Saves state in the file store, so its finished crawl is kept even after it disconnects.
        val first = agent(cookie, listOf(slow), store)
        val answer = ask(cookie, "گوشی A55") {
            started.await()
            // Disconnects once the crawl has started and before the one-second hold ends.
            first.disconnect()
            // The finished crawl waits in the agent's store until a socket takes it.
            withTimeout(5_000) { while (DurablePendingResults(store).size == 0) delay(50) }
            // A second agent on the same store connects and delivers the pending result for the
            // same question.
            agent(cookie, listOf(digikala), store)
        }
        assertEquals(MessageStatus.COMPLETED, answer.status)
        // One attachment whose quotes all come from this source shows that the answer came from
        // the crawl.
        assertTrue((answer.attachments.single() as Attachment.PriceQuotes).quotes.all { it.source == PriceQuoteSource.DIGIKALA })
        // Delivering the result removes its pending entry from the store.
        assertEquals(0, DurablePendingResults(store).size)
        // Any key gets its own file, one with a path separator too.
        store.write("cooldown/google.com", "1|2")
        // Reading the value back shows the slash in the key did not break the round trip.
        assertEquals("1|2", store.read("cooldown/google.com"))
    }

    @Test fun aCrawlShipsItsHttpLogAndReportsNothingFound() = runBlocking {
        val cookie = account()
        agent(cookie, listOf(DigikalaSource(OkHttpFetcher())))
        val answer = ask(cookie, "زرافه صورتی")
        // Even when the crawl finds nothing, the answer must settle as COMPLETED.
        assertEquals(MessageStatus.COMPLETED, answer.status)
        // At least one shipped crawl log has entries, so the crawl's HTTP log reached the server.
        assertTrue(records("crawlLogs").any { it["entries"]!!.jsonPrimitive.int > 0 })
        // Reports arrive asynchronously: wait for one naming this query, then also require a
        // health report.
        withTimeout(5_000) { while (records("agentReports").none { it["query"]?.jsonPrimitive?.content == "زرافه صورتی" }) delay(50) }
        assertTrue(records("agentReports").any { it["type"]!!.jsonPrimitive.content == "health" })
    }

    @Test fun theAgentAnswersTheServersCrawlWithProgressAndAResult() = runBlocking {
        val cookies = MemorySessionCookies()
        val api = ApiClient(StandIn.url, cookies, "test")
        AuthApi(api).signUp("Agent", "agent-${UUID.randomUUID()}@test.ir", "password1", null)
        val asked = CopyOnWriteArrayList<String>()
        val source = object : CrawlSource {
            override val name = PriceQuoteSource.DIGIKALA
            override suspend fun search(query: String, opts: SourceOpts): List<PriceQuote> {
                asked += query
                delay(500)
                return listOf(PriceQuote(name, "digikala.com", "گوشی A55", 21_000_000, Currency.IRT, "https://www.digikala.com/p/1", "now"))
            }
        }
        // Records each call of busyListener; the test expects exactly true, then false, for one
        // crawl.
        val busy = CopyOnWriteArrayList<Boolean>()
        val client = FleetClient(
            StandIn.url, "1.7.9", Crawler(listOf(source), PartnerSource(FakeSites())), FakeSites(),
            scope = scope, store = InMemoryAgentStateStore(), loopLag = LoopLagMonitor(), busyListener = { busy += it },
        )
        try {
            // Connects with the cookie that sign-up stored in this jar.
            client.connect(cookies.header()!!)
            withTimeout(10_000) { while (!client.connected) delay(50) }
            val chat = ChatApi(api)
            val conversation = ConversationStore(chat.createSession().id, chat, ChatStream(api), scope, { ChatLocale.FA }, {}, {})
            val states = CopyOnWriteArrayList<ConversationState>()
            // Collects every state, so the brief SEARCHING crawl status can still be checked after
            // the answer is done.
            scope.launch { conversation.state.collect { states += it } }
            conversation.start()
            withTimeout(5_000) { conversation.state.first { !it.loading } }
            conversation.send("گوشی A55")
            val done = withTimeout(20_000) {
                // Text, COMPLETED and attachments together pick out the finished assistant reply,
                // not the user's echo.
                conversation.state.first { s -> s.messages.any { it.text.isNotEmpty() && it.status == MessageStatus.COMPLETED && it.attachments.isNotEmpty() } }
            }
            val quotes = done.messages.last().attachments.single() as Attachment.PriceQuotes
            assertEquals(listOf("https://www.digikala.com/p/1"), quotes.quotes.map { it.url })
            // The source was asked exactly once, with the user's text as the query.
            assertEquals(listOf("گوشی A55"), asked)
            assertTrue(states.any { s -> s.activeCrawl.any { it.source == PriceQuoteSource.DIGIKALA && it.status == CrawlSourceStatus.SEARCHING } })
            // busy updates can lag behind the answer; wait until both have arrived.
            withTimeout(5_000) { while (busy.size < 2) delay(20) }
            assertEquals(listOf(true, false), busy)
        } finally {
            // This client is not in clients, so the After hook would miss it; finally disconnects
            // it even when an assertion fails.
            client.disconnect()
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun sites() {
            // Only the sites property is set here; the server URL is passed directly as
            // StandIn.url.
            System.setProperty("pelvidor.sites", StandIn.url + "/sites")
        }
    }
}
