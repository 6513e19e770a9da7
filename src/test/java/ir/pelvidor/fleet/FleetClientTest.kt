package ir.pelvidor.fleet

import ir.pelvidor.StandIn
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

class FleetClientTest {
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
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val busy = CopyOnWriteArrayList<Boolean>()
        val client = FleetClient(
            StandIn.url, "1.7.9", Crawler(listOf(source), PartnerSource(FakeSites())), FakeSites(),
            scope = scope, store = InMemoryAgentStateStore(), loopLag = LoopLagMonitor(), busyListener = { busy += it },
        )
        try {
            client.connect(cookies.header()!!)
            withTimeout(10_000) { while (!client.connected) delay(50) }
            val chat = ChatApi(api)
            val conversation = ConversationStore(chat.createSession().id, chat, ChatStream(api), scope, { ChatLocale.FA }, {}, {})
            val states = CopyOnWriteArrayList<ConversationState>()
            scope.launch { conversation.state.collect { states += it } }
            conversation.start()
            withTimeout(5_000) { conversation.state.first { !it.loading } }
            conversation.send("گوشی A55")
            val done = withTimeout(20_000) {
                conversation.state.first { s -> s.messages.any { it.text.isNotEmpty() && it.status == MessageStatus.COMPLETED && it.attachments.isNotEmpty() } }
            }
            val quotes = done.messages.last().attachments.single() as Attachment.PriceQuotes
            assertEquals(listOf("https://www.digikala.com/p/1"), quotes.quotes.map { it.url })
            assertEquals(listOf("گوشی A55"), asked)
            assertTrue(states.any { s -> s.activeCrawl.any { it.source == PriceQuoteSource.DIGIKALA && it.status == CrawlSourceStatus.DONE } })
            withTimeout(5_000) { while (busy.size < 2) delay(20) }
            assertEquals(listOf(true, false), busy)
        } finally {
            client.disconnect()
            scope.cancel()
        }
    }
}
