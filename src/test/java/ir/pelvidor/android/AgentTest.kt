/*
 * Runs CrawlAgentService end to end inside Robolectric against the StandIn server. Each test signs
 * in through AppDriver, starts the service from the intent MainActivity itself issued, then chats
 * or probes and checks the outcome. runAgent has to come after signIn, because it takes the
 * service MainActivity started and then advances the main looper past one cookie poll. stop
 * destroys that service after every test. Server-side effects are read back either through the
 * app's API clients, built from the app's cookie, or through raw StandIn.call requests.
 */
package ir.pelvidor.android

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import ir.pelvidor.StandIn
import ir.pelvidor.android.agent.CrawlAgentService
import ir.pelvidor.chat.ApiClient
import ir.pelvidor.chat.AuthApi
import ir.pelvidor.chat.MemorySessionCookies
import ir.pelvidor.chat.WatchesApi
import ir.pelvidor.wire.ChatLocale
import ir.pelvidor.wire.CreateWatchRequest
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.PriceWatchCategory
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The app's own crawl agent: it crawls the stand-in's sites for the chat, and its alerts open the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AgentTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val user = AppDriver(app)
    /**
     * Set only by runAgent, so it stays null in a test that never starts the agent, and the ?.
     * call in stop then does nothing.
     */
    private var agent: ServiceController<CrawlAgentService>? = null

    @After fun stop() {
        agent?.destroy()
    }

    /** Runs the service MainActivity started, and lets it poll the cookie store (every 5 s). */
    private fun runAgent() {
        // nextStartedService pops the latest start request Robolectric recorded; the assertion
        // fails if MainActivity started nothing or started a different service.
        val started = shadowOf(app.activity.application).nextStartedService
        assertEquals(CrawlAgentService::class.java.name, started.component!!.className)
        // Building from the recorded intent hands the service the same extras MainActivity passed;
        // create() runs only onCreate.
        agent = Robolectric.buildService(CrawlAgentService::class.java, started).create()
        // Six seconds of main-looper time lets at least one 5 s poll of the cookie store run, so
        // the agent finds the signed-in session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    }

    /**
     * Shares the app's session by seeding a fresh MemorySessionCookies with the cookie read from
     * the WebView store, so API calls act for the same account.
     */
    private fun api() = ApiClient(StandIn.url, MemorySessionCookies().apply { accept(listOf(user.cookie)) }, "test")

    @Test fun theAgentAnswersTheChatFromTheShopsAndItsAlertOpensWatches() {
        // Granted before any alert is due, so the service is allowed to post it.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        user.signIn()
        runBlocking {
            // The watch is armed through the API rather than the screens, under the signed-in
            // account's cookie.
            WatchesApi(api()).create(
                CreateWatchRequest("گوشی سامسونگ A55", PriceWatchCategory.GENERAL, 30_000_000, Currency.IRT, 31_000_000, 7, locale = ChatLocale.EN),
            )
        }
        runAgent()
        user.ask("گوشی سامسونگ A55")
        // The copy action shows only once a quote card renders; the 60 s bound leaves room for the
        // crawl.
        user.waitFor(user.string(R.string.action_copy), 60_000)
        assertTrue(user.seen("digikala.com"))

        // The crawl reached the watch's target: the server's notify becomes a notification.
        val notifications = shadowOf(app.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Polls the shadow NotificationManager until a notification on the alerts channel appears.
        app.waitUntil(10_000) { notifications.allNotifications.any { it.channelId == "alerts" } }
        // single() fails if more than one alert was posted; savedIntent is the Intent wrapped in
        // the notification's PendingIntent.
        val tap = shadowOf(notifications.allNotifications.single { it.channelId == "alerts" }.contentIntent).savedIntent
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        // A watch's alert opens Watches, where it shows as reached.
        app.waitUntil(10_000) { user.string(R.string.watches_status_fired) in visibleTexts(opened) }
    }

    @Test fun aServiceAndAHomeComeBackAsProvidersAndListingFacts() {
        user.signIn()
        runAgent()
        user.ask("تعمیر یخچال")
        user.waitFor("تعمیر یخچال و لباسشویی در محل", 60_000)
        user.ask("آپارتمان")
        // Both texts come from the app's own resources; getQuantityString with quantity 2 and
        // argument "2" picks the plural form the screen should show.
        user.waitFor(user.string(R.string.quotes_listing_area, "85"), 60_000)
        assertTrue(user.seen(app.activity.resources.getQuantityString(R.plurals.quotes_listing_rooms, 2, "2")))
    }

    @Test fun theAgentAnswersProbesWhileSignedInAndLeavesOnSignOut() {
        val email = user.signIn()
        runAgent()
        val probe = """{"url":"https://setareh-mobile.ir/p/a55","mode":"fetch","timeoutMs":10000,"maxBytes":100000}"""
        // A no_agent answer means the server knows no agent for this session yet; waiting for it
        // to go away covers the registration delay.
        app.waitUntil(10_000) { !fleet(user.cookie, probe).contains("no_agent") }
        assertTrue(fleet(user.cookie, probe).contains("\"ok\":true"))
        user.openDrawer()
        user.tap(user.string(R.string.nav_profile))
        user.tapInList(user.string(R.string.nav_sign_out))
        user.waitFor(user.string(R.string.auth_sign_in_action))
        // Six more seconds give the agent a poll that finds the cookie gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Signed in again elsewhere, the account finds no phone to crawl for it.
        val cookies = MemorySessionCookies()
        runBlocking { AuthApi(ApiClient(StandIn.url, cookies, "test")).signIn(email, "password1") }
        // The fresh session has no phone behind it, so no_agent here shows the agent left the
        // account at sign-out.
        assertTrue(fleet(cookies.header()!!, probe).contains("no_agent"))
    }

    /**
     * StandIn.call sends the probe as a JSON POST carrying the given cookie and returns the raw
     * response text.
     */
    private fun fleet(cookie: String, probe: String): String = StandIn.call("/fleet/probe", cookie, probe)

    companion object {
        @BeforeClass @JvmStatic fun standIn() = StandInApp.use()
    }
}
