/*
 * Tests each chat-side store — auth, sessions, conversation, watches, billing, notifications and
 * funnel — against a MockWebServer. The server's dispatcher looks up a handler by method and path,
 * ignoring the query string, and answers 404 for anything without a route. Every request is also
 * recorded in seen, so tests can assert on bodies and headers after a store's coroutine has sent
 * them. Stores run on an IO scope and publish StateFlow states; tests block until the first
 * matching state, with a five-second limit. The After hook cancels that scope before shutting the
 * server down.
 */
package ir.pelvidor.chat

import ir.pelvidor.wire.Attachment
import ir.pelvidor.wire.ChatLocale
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.MessageStatus
import ir.pelvidor.wire.PriceWatchCategory
import ir.pelvidor.wire.PriceWatchStatus
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The stores against an API answered by a MockWebServer, one route per "METHOD /path". */
class ChatStoresTest {
    /**
     * Changes per test; setting a key again mid-test changes the answer for later calls only.
     */
    private val routes = mutableMapOf<String, (RecordedRequest) -> MockResponse>()
    /**
     * Written from the server's dispatcher threads and read from the test thread, so it is a
     * copy-on-write list.
     */
    private val seen = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seen += request
                // Drops the query, so 'GET /x?a=1' and 'GET /x' share one route; a handler that
                // needs the query reads it from the request.
                val key = "${request.method} ${request.path!!.substringBefore('?')}"
                return routes[key]?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        start()
    }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cookies = MemorySessionCookies()
    /**
     * The ApiClient and the AuthStore share this cookie jar, so a Set-Cookie from one call is sent
     * on the next.
     */
    private val api = ApiClient(server.url("/").toString(), cookies, "test")

    @After fun stop() {
        scope.cancel()
        server.shutdown()
    }

    private fun route(key: String, status: Int = 200, body: String = "{}", headers: Map<String, String> = emptyMap()) {
        // Builds a new MockResponse on every call, so a route can answer any number of requests.
        routes[key] = { MockResponse().setResponseCode(status).setBody(body).also { r -> headers.forEach { (k, v) -> r.addHeader(k, v) } } }
    }

    /**
     * Returns the current or a later value that matches; after 5 seconds it throws instead of
     * returning a stale state.
     */
    private fun <T> StateFlow<T>.await(what: (T) -> Boolean): T = runBlocking { withTimeout(5_000) { first(what) } }

    private val user = """{"user":{"id":"u1","email":"a@b.ir","name":"Ali","usage":{"inputTokens":0,"outputTokens":0,"totalTokens":0},"createdAt":"t","updatedAt":"t"}}"""
    /**
     * Builds one message's JSON in session s1; text is inserted without escaping, so it must hold
     * no quote characters.
     */
    private fun message(id: String, role: String, status: String, text: String = "") =
        """{"id":"$id","sessionId":"s1","role":"$role","status":"$status","text":"$text","attachments":[],"createdAt":"t","updatedAt":"t"}"""
    private val session = """{"id":"s1","title":"گوشی","createdAt":"t","updatedAt":"t"}"""

    @Test fun signUpStoresTheSessionAndSignsIn() {
        route("POST /api/auth/sign-up/email", headers = mapOf("Set-Cookie" to "better-auth.session_token=abc; Path=/; HttpOnly"))
        route("GET /me", body = user)
        val auth = AuthStore(AuthApi(api), UsersApi(api), cookies, scope)
        // The email is padded and the last argument is empty. The body asserted below shows the
        // email trimmed and no field for the empty value.
        auth.signUp("Ali", " a@b.ir ", "password1", "")
        val state = auth.state.await { it.phase == AuthPhase.SIGNED_IN }
        assertEquals("Ali", state.user?.name)
        // The jar keeps only name=value from Set-Cookie and drops Path and HttpOnly.
        assertEquals("better-auth.session_token=abc", cookies.header())
        val body = seen.first { it.path == "/api/auth/sign-up/email" }.body.readUtf8()
        assertEquals("""{"name":"Ali","email":"a@b.ir","password":"password1"}""", body)
        // The /me call that follows sign-up carries the stored cookie.
        assertEquals("better-auth.session_token=abc", seen.last { it.path == "/me" }.getHeader("cookie"))
        // The next start keeps the stored session through a server error and shows the app offline.
        route("GET /me", 500)
        // A new store over the same jar stands in for an app restart; with the cookie kept, a 500
        // from /me leaves it SIGNED_IN with offline set, not signed out.
        val restarted = AuthStore(AuthApi(api), UsersApi(api), cookies, scope)
        restarted.refresh()
        val checked = restarted.state.await { it.phase != AuthPhase.CHECKING }
        assertEquals(AuthPhase.SIGNED_IN to true, checked.phase to checked.offline)
    }

    @Test fun signInFailuresAreClassified() {
        route("POST /api/auth/sign-in/email", 401, """{"code":"INVALID_EMAIL_OR_PASSWORD","message":"Invalid email or password"}""")
        val auth = AuthStore(AuthApi(api), UsersApi(api), cookies, scope)
        auth.signIn("a@b.ir", "wrong")
        val state = auth.state.await { it.failure != null }
        // A 401 carrying INVALID_EMAIL_OR_PASSWORD maps to WRONG_CREDENTIALS, keeps SIGNED_OUT,
        // and passes on the server's message.
        assertEquals(AuthPhase.SIGNED_OUT to AuthFailure.WRONG_CREDENTIALS, state.phase to state.failure)
        assertEquals("Invalid email or password", state.message)
    }

    @Test fun authFailureRulesAndEmailHints() {
        // Status 429 wins over the code: even USER_ALREADY_EXISTS gives RATE_LIMITED.
        assertEquals(AuthFailure.RATE_LIMITED, AuthFailure.classify(429, "USER_ALREADY_EXISTS"))
        // A longer code beginning USER_ALREADY_EXISTS still maps to ALREADY_EXISTS.
        assertEquals(AuthFailure.ALREADY_EXISTS, AuthFailure.classify(400, "USER_ALREADY_EXISTS_USE_ANOTHER_EMAIL"))
        assertEquals(AuthFailure.PASSWORD_TOO_SHORT, AuthFailure.classify(400, "PASSWORD_TOO_SHORT"))
        // A 422 with no code at all also means ALREADY_EXISTS.
        assertEquals(AuthFailure.ALREADY_EXISTS, AuthFailure.classify(422, null))
        // An unknown code on a 500 falls through to OTHER.
        assertEquals(AuthFailure.OTHER, AuthFailure.classify(500, "BOOM"))
        // suggestEmailFix corrects a misspelled domain and returns null for a domain it does not
        // treat as a misspelling.
        assertEquals("ali@gmail.com", suggestEmailFix("ali@gmial.com"))
        assertNull(suggestEmailFix("ali@shop.ir"))
        // isGmailAddress trims the input, ignores case and accepts the googlemail domain as Gmail.
        assertTrue(isGmailAddress(" Ali@GoogleMail.com"))
    }

    @Test fun passwordResetIsRequested() {
        route("POST /api/auth/request-password-reset")
        val auth = AuthStore(AuthApi(api), UsersApi(api), cookies, scope)
        auth.requestPasswordReset("a@b.ir", "https://app/reset")
        // The reset request's success appears only as the RESET_EMAIL_SENT notice.
        assertEquals(AuthNotice.RESET_EMAIL_SENT, auth.state.await { it.notice != null }.notice)
    }

    @Test fun sessionsListNewestFirstAndDelete() {
        // The server lists the sessions oldest first; the store must reorder them by updatedAt,
        // newest first.
        route("GET /chat/sessions", body = """{"sessions":[{"id":"a","title":"old","createdAt":"1","updatedAt":"2024-01-01T00:00:00Z"},
            {"id":"b","title":"new","createdAt":"1","updatedAt":"2024-02-01T00:00:00Z"}]}""")
        route("DELETE /chat/sessions/a")
        val sessions = SessionsStore(ChatApi(api), scope) {}
        sessions.refresh()
        assertEquals(listOf("b", "a"), sessions.state.await { it.sessions.isNotEmpty() }.sessions.map { it.id })
        sessions.delete("a")
        assertEquals(listOf("b"), sessions.state.await { it.sessions.size == 1 }.sessions.map { it.id })
        // The state check does not show that DELETE reached the server, so the test separately
        // waits for one in seen.
        runBlocking { withTimeout(5_000) { while (seen.none { it.method == "DELETE" }) kotlinx.coroutines.delay(20) } }
    }

    @Test fun aSentMessageIsCompletedByTheStream() {
        // Holds the stream reply until the sent message shows in state.
        val sent = CountDownLatch(1)
        route("GET /chat/sessions/s1/messages", body = """{"messages":[]}""")
        routes["POST /chat/sessions/s1/messages"] = {
            MockResponse().setBody("""{"userMessage":${message("m1", "user", "completed", "گوشی A55")},
                "assistantMessage":${message("a1", "assistant", "pending")},"session":$session}""")
        }
        // The stream sends a stage, an attachment, one line that is not JSON, and the completion.
        // The store must skip the bad line and still finish the reply.
        routes["GET /chat/sessions/s1/stream"] = {
            sent.await(5, TimeUnit.SECONDS)
            val quote = """{"source":"torob","site":"shop.ir","title":"گوشی A55","price":20900000,"currency":"IRT","url":"https://shop.ir/p","fetchedAt":"t"}"""
            MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
                "data: {\"type\":\"message.stage\",\"messageId\":\"a1\",\"stage\":\"searching\"}\n\n" +
                    "data: {\"type\":\"message.attachment\",\"messageId\":\"a1\",\"index\":0,\"attachment\":{\"type\":\"price_quotes\",\"query\":\"A55\",\"quotes\":[$quote]}}\n\n" +
                    "data: not json\n\n" +
                    "data: {\"type\":\"message.completed\",\"message\":${message("a1", "assistant", "completed", "یک قیمت")}}\n\n",
            )
        }
        val updated = CopyOnWriteArrayList<String>()
        // The sixth argument collects the ids of sessions the store reports as updated; the
        // seventh does nothing.
        val chat = ConversationStore("s1", ChatApi(api), ChatStream(api), scope, { ChatLocale.FA }, { updated += it.id }, {})
        chat.start()
        chat.state.await { !it.loading }
        chat.send("  گوشی A55 ")
        // The reply streams once the send has landed, as it does from a server that crawls first.
        chat.state.await { s -> s.messages.any { it.id == "m1" } }
        // Releases the stream only after m1 is in state, so the stream's events arrive after the
        // send's result.
        sent.countDown()
        val done = chat.state.await { s -> s.messages.any { it.id == "a1" && it.status == MessageStatus.COMPLETED } }
        // After completion the list holds exactly the user message and then the reply, with no
        // duplicate of the pending copy.
        assertEquals(listOf("m1", "a1"), done.messages.map { it.id })
        assertEquals("یک قیمت", done.messages.last().text)
        // Completion clears both the active stage and the pending marker.
        assertTrue(done.activeStage == null && done.pending == null)
        // distinct() allows several update reports, but all of them must name s1.
        assertEquals(listOf("s1"), updated.distinct())
    }

    @Test fun aQuotaRefusalIsKeptAsItsWindow() {
        route("GET /chat/sessions/s1/messages", body = """{"messages":[]}""")
        // The 402 body carries the quota window, its credit limit and the reset time.
        route("POST /chat/sessions/s1/messages", 402, """{"window":"short","limitCredits":20,"resetsAt":"2024-05-01T12:00:00Z"}""")
        val chat = ConversationStore("s1", ChatApi(api), ChatStream(api), scope, { ChatLocale.FA }, {}, {})
        chat.load()
        chat.state.await { !it.loading }
        chat.send("hi")
        val error = chat.state.await { it.error != null }.error
        // The window "short" becomes CreditScope.SHORT inside QuotaRefusal.Wait, with the reset
        // time first and the limit 20 last.
        assertEquals(ConversationError.Quota(QuotaRefusal.Wait(CreditScope.SHORT, "2024-05-01T12:00:00Z", 20)), error)
        assertTrue(chat.state.value.messages.isEmpty()) // the echo is gone
    }

    @Test fun watchesListPreviewCreateCancelAndRefuse() {
        val watch = """{"id":"w1","query":"A55","category":"general","targetPrice":19000000,"currency":"IRT","baselinePrice":21000000,
            "checks":0,"status":"active","expiresAt":"t","createdAt":"t"}"""
        route("GET /watches", body = """{"watches":[$watch],"maxActive":3,"activeCount":1}""")
        route("POST /watches/preview", body = """{"query":"A55","title":"Galaxy A55","baselinePrice":21000000,"currency":"IRT","site":"shop.ir","finalUrl":"https://shop.ir/p"}""")
        route("POST /watches", body = """{"watch":$watch}""")
        route("DELETE /watches/w1")
        val watches = WatchesStore(WatchesApi(api), scope) {}
        watches.refresh()
        // maxActive is 3 from the list response, while only one watch is listed.
        assertEquals(3, watches.state.await { it.watches.isNotEmpty() }.maxActive)
        // preview returns a Result; getOrThrow rethrows if the preview failed.
        assertEquals("shop.ir", runBlocking { watches.preview("https://shop.ir/p") }.getOrThrow().site)
        // create returns null on success and a WatchRefusal when refused.
        assertNull(runBlocking { watches.create("A55", PriceWatchCategory.GENERAL, 19_000_000, 21_000_000, Currency.IRT, 7, ChatLocale.FA) })
        watches.cancel("w1")
        // state.value is read straight after cancel with no waiting, so cancel must mark the watch
        // CANCELLED before it returns.
        assertEquals(PriceWatchStatus.CANCELLED, watches.state.value.watches.single().status)
        // Sets the route again: from here on, POST /watches answers 403 with watch_limit_reached,
        // which create returns as LIMIT_REACHED.
        route("POST /watches", 403, """{"code":"watch_limit_reached"}""")
        assertEquals(WatchRefusal.LIMIT_REACHED, runBlocking { watches.create("A55", PriceWatchCategory.GENERAL, 1, 2, Currency.IRT, 7, ChatLocale.FA) })
        route("POST /watches/preview", 422, """{"code":"watch_page_no_price"}""")
        // preview reports a refusal as a failed Result holding a WatchRefusedException; the cast
        // throws if some other failure comes back.
        val refused = runBlocking { watches.preview("https://x.ir") }.exceptionOrNull() as WatchRefusedException
        assertEquals(WatchRefusal.PAGE_NO_PRICE, refused.refusal)
    }

    @Test fun billingWebCheckoutWithADiscountCode() {
        route("GET /billing/subscription", body = """{"active":false,"autoRenewing":false,"paidVia":"none"}""")
        // The price depends on the discountCode query: 90000 for OFF10 and 100000 otherwise. The
        // offer echoes back any code it received.
        routes["GET /billing/sep/offer"] = { req ->
            val code = req.requestUrl!!.queryParameter("discountCode")
            MockResponse().setBody("""{"available":true,"passes":[{"productId":"pass30","days":30,"priceToman":${if (code == "OFF10") 90000 else 100000}}]${if (code != null) ",\"discountCode\":\"$code\"" else ""}}""")
        }
        route("POST /billing/sep/checkout", body = """{"checkoutUrl":"https://pay.example/c/1"}""")
        val opened = CopyOnWriteArrayList<String>()
        // No store gateway is given (null); payment goes through WebCheckout, whose opener records
        // the URL and returns true to report that it opened.
        val billing = BillingStore(BillingApi(api), null, scope, {}, webCheckout = WebCheckout("/billing/sep") { opened += it; true })
        billing.refresh()
        assertEquals(100_000L, billing.state.await { it.offer != null }.offer!!.passes.single().priceToman)
        // The padded code must arrive as OFF10, shown by the offer echoing exactly that value.
        billing.applyDiscount(" OFF10 ")
        assertEquals(90_000L, billing.state.await { it.offer?.discountCode == "OFF10" }.offer!!.passes.single().priceToman)
        billing.subscribe("u1", "pass30")
        // awaitingPayment is set once the checkout URL has been handed to the opener, which
        // recorded exactly one URL.
        assertTrue(billing.state.await { it.awaitingPayment }.awaitingPayment)
        assertEquals(listOf("https://pay.example/c/1"), opened)
        // The applied discount code is also sent in the checkout request body.
        assertTrue(seen.last { it.path == "/billing/sep/checkout" }.body.readUtf8().contains("\"discountCode\":\"OFF10\""))
    }

    @Test fun notificationsUnreadThenOpenMarksRead() {
        route("GET /notifications", body = """{"notifications":[{"id":"n1","title":"قیمت افتاد","body":"A55","createdAt":"t","watchId":"w1"}],"unread":1}""")
        route("POST /notifications/read")
        val notifications = NotificationsStore(NotificationsApi(api), scope) {}
        notifications.refreshUnread()
        // refreshUnread loads the items as well as the unread count of 1.
        assertEquals(1, notifications.state.await { it.items.isNotEmpty() }.unread)
        notifications.open()
        notifications.state.await { it.unread == 0 }
        // open marks everything read with one request whose body is exactly {"all":true}.
        assertEquals("""{"all":true}""", seen.last { it.path == "/notifications/read" }.body.readUtf8())
    }

    @Test fun funnelReportsFirstOpenOnceStarted() {
        route("POST /public/app-funnel")
        // An in-memory ledger that starts disabled, with no install id and nothing reached or
        // sent.
        val ledger = object : FunnelLedger {
            override var enabled = false
            override var installId: String? = null
            override var reached = emptySet<String>()
            override var sent = emptySet<String>()
        }
        // The reporter posts through FunnelApi with store "direct" and version 1.7.9; the last
        // lambda supplies the install id install-1.
        val funnel = FunnelReporter(ledger, scope, { id, event -> FunnelApi(api).report(id, event, "direct", "1.7.9") }, { "install-1" })
        funnel.reach(AppFunnelEvent.AUTH_SHOWN) // before start: ignored
        funnel.start(freshInstall = true)
        // Sending happens on the scope, so the test polls the ledger until something is recorded
        // as sent.
        runBlocking { withTimeout(5_000) { while (ledger.sent.isEmpty()) kotlinx.coroutines.delay(20) } }
        // Only first_open is sent: start with freshInstall reports it, and the AUTH_SHOWN reached
        // before start is never sent.
        assertEquals(setOf("first_open"), ledger.sent)
        assertEquals("""{"installId":"install-1","event":"first_open","store":"direct","appVersion":"1.7.9"}""",
            seen.single { it.path == "/public/app-funnel" }.body.readUtf8())
    }
}
