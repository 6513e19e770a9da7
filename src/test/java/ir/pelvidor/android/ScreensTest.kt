/*
 * Tests the drawer screens of MainActivity against the StandIn server: watches made from a shop
 * link, a watch firing into the notification list, subscription checkout with a discount code,
 * profile edits with theme, language and sign-out, and the about screen's update, support and
 * privacy actions. open goes through the drawer, so each test signs in first. Results are checked
 * three ways: by visible text, by intents the activity started (read back with lastStarted), and
 * by server state fetched through API clients that share the app's cookie.
 */
package ir.pelvidor.android

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ir.pelvidor.StandIn
import ir.pelvidor.android.data.AppLocale
import ir.pelvidor.android.data.AppTheme
import ir.pelvidor.android.data.ThemeChoice
import ir.pelvidor.android.onboarding.PrivacyActivity
import ir.pelvidor.chat.ApiClient
import ir.pelvidor.chat.ChatApi
import ir.pelvidor.chat.MemorySessionCookies
import ir.pelvidor.chat.WatchesApi
import ir.pelvidor.fleet.FleetClient
import ir.pelvidor.wire.ChatLocale
import ir.pelvidor.wire.CreateWatchRequest
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.PriceWatchCategory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Watches, notifications, subscription, profile and about, opened from the drawer of MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ScreensTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val user = AppDriver(app)
    private var agent: FleetClient? = null

    @After fun disconnect() {
        agent?.disconnect()
    }

    /**
     * Waits for idle so the destination is composed before the test looks for its text.
     */
    private fun open(destination: Int) {
        user.openDrawer()
        user.tap(user.string(destination))
        app.waitForIdle()
    }

    /**
     * An API client seeded with the app's WebView cookie, so server reads and writes belong to the
     * signed-in account.
     */
    private fun api() = ApiClient(StandIn.url, MemorySessionCookies().apply { accept(listOf(user.cookie)) }, "test")

    /**
     * nextStartedActivity pops the latest recorded start, so each call returns a newer intent or
     * null.
     */
    private fun lastStarted(): Intent = shadowOf(app.activity).nextStartedActivity

    /**
     * The same slider move as in the chat watch flow: the node is found by ProgressBarRangeInfo
     * and set to 0.2 of its range.
     */
    private fun slideTargetDown() = app.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.2f) }

    @Test fun watchesFromALinkAreRefusedCreatedOpenedAndCancelled() {
        user.signIn()
        open(R.string.watches_title)
        user.waitFor(user.string(R.string.watches_empty))
        val link = app.onNodeWithText(user.string(R.string.watch_url_label))
        // A page from an unknown shop gives the unreadable error; the same field is then cleared
        // and reused.
        link.performTextInput("https://unknown-shop.ir/p/1")
        user.tapInList(user.string(R.string.watch_url_look))
        user.waitFor(user.string(R.string.watch_err_page_unreadable))
        link.performTextClearance()
        link.performTextInput("https://setareh-mobile.ir/p/a55")
        user.tapInList(user.string(R.string.watch_url_look))
        // The page's price is shown as host and amount before any target is set.
        user.waitFor("setareh-mobile.ir: 20,900,000")
        slideTargetDown()
        user.tapInList(user.string(R.string.watch_submit))
        user.waitFor(user.string(R.string.watch_created))
        user.waitFor(user.string(R.string.watches_status_active))

        // Tapping the watch's product title opens the link the watch was created from.
        app.onNodeWithText("گوشی سامسونگ Galaxy A55 ظرفیت 256 گیگ").performScrollTo().performClick()
        assertEquals("https://setareh-mobile.ir/p/a55", lastStarted().dataString)

        // Index 0 takes the first cancel action, in case the list shows more than one; a
        // confirmation follows.
        app.onAllNodesWithText(user.string(R.string.watches_cancel))[0].performScrollTo().performClick()
        user.tap(user.string(R.string.watches_cancel_confirm))
        user.waitFor(user.string(R.string.watches_status_cancelled))
    }

    @Test fun aFiredWatchIsANotificationThatOpeningMarksRead() {
        user.signIn()
        runBlocking {
            // Armed through the API, so this test does not depend on the watch screens.
            WatchesApi(api()).create(
                CreateWatchRequest("گوشی سامسونگ A55", PriceWatchCategory.GENERAL, 22_000_000, Currency.IRT, 23_000_000, 7, locale = ChatLocale.EN),
            )
        }
        // Another phone's crawl brings a quote under the target.
        agent = testAgent(user.cookie)
        // One chat message in a new session makes the agent crawl, and its quote is what fires the
        // watch.
        runBlocking { ChatApi(api()).run { send(createSession().id, "گوشی A55", ChatLocale.EN) } }
        // Polls the server until the only watch reports a fired price; single() fails on zero or
        // on several watches.
        app.waitUntil(10_000) { runBlocking { WatchesApi(api()).list() }.watches.single().firedPrice != null }
        // Reloads the unread count directly instead of waiting for the app to refresh it by
        // itself.
        user.container.notifications.refreshUnread()
        app.waitUntil(5_000) { user.container.notifications.state.value.unread == 1 }
        app.onNodeWithText("1").assertExists() // the bell's badge
        app.onNodeWithContentDescription(user.string(R.string.notifications_title)).performClick()
        user.waitFor("گوشی سامسونگ A55: 21,000,000")
        // Opening the list marks the alert read, so unread drops back to 0.
        app.waitUntil(5_000) { user.container.notifications.state.value.unread == 0 }
        user.tap(user.string(R.string.notifications_open))
        assertEquals("https://www.digikala.com/product/dkp-1/", lastStarted().dataString)
    }

    @Test fun subscriptionShowsCreditsAndChecksOutAPassWithADiscountCode() {
        user.signIn()
        open(R.string.subscription_title)
        user.waitFor(user.string(R.string.profile_credits_title))
        // The full pass price, before any code is applied.
        user.waitFor(user.string(R.string.subscription_pass_pay, "199,000 toman"))
        user.tapInList(user.string(R.string.subscription_discount_toggle))
        app.onNodeWithText(user.string(R.string.subscription_discount_label)).performTextInput("WRONG")
        user.tapInList(user.string(R.string.subscription_discount_apply))
        // An unknown code is refused and leaves the price unchanged.
        user.waitFor(user.string(R.string.subscription_discount_invalid))
        app.onNodeWithText(user.string(R.string.subscription_discount_label)).performTextClearance()
        app.onNodeWithText(user.string(R.string.subscription_discount_label)).performTextInput("OFF10")
        user.tapInList(user.string(R.string.subscription_discount_apply))
        // OFF10 takes 10 percent off: 199,000 × 0.9 = 179,100.
        user.waitFor(user.string(R.string.subscription_pass_pay, "179,100 toman"))
        user.tapInList(user.string(R.string.subscription_pass_pay, "179,100 toman"))
        user.waitFor(user.string(R.string.subscription_awaiting_payment))
        // Paying opens the checkout page through an intent and leaves the screen waiting for
        // payment.
        assertTrue(lastStarted().dataString!!.startsWith("https://pay.stand-in.example/checkout/"))
    }

    @Test fun profileSavesNameAndPhoneSwitchesThemeAndSignsOut() {
        user.signIn()
        open(R.string.nav_profile)
        val name = app.onNodeWithText(user.string(R.string.profile_name))
        name.performTextClearance()
        name.performTextInput("Narges")
        app.onNodeWithText(user.string(R.string.profile_phone)).performTextInput("09120000000")
        user.tapInList(user.string(R.string.profile_save))
        user.waitFor(user.string(R.string.profile_saved))
        // Reads the profile back from the server, so the save is checked beyond what the screen
        // shows.
        val me = runBlocking { ir.pelvidor.chat.UsersApi(api()).me() }
        assertEquals("Narges" to "09120000000", me.name to me.phoneNumber)

        user.tapInList(user.string(R.string.theme_dark))
        // Theme and language are checked in the app's stored choices rather than on the rendered
        // screen.
        assertEquals(ThemeChoice.DARK, AppTheme.choice(app.activity).value)
        user.tapInList(user.string(R.string.locale_ar))
        assertEquals(ChatLocale.AR, AppLocale.current(app.activity))
        // The app comes back in Arabic, still on the profile.
        app.waitUntil(5_000) { user.seen("الملف الشخصي") }
        user.tapInList(user.string(R.string.nav_sign_out))
        user.waitFor(user.string(R.string.auth_sign_in_action))
        // After sign-out the WebView store for the server URL holds no session cookie, so
        // sessionCookieFrom returns null.
        assertNull(ir.pelvidor.agent.sessionCookieFrom(ir.pelvidor.android.data.WebViewSessionCookies(StandIn.url).header()))
    }

    @Test fun aboutChecksForUpdatesWritesToSupportAndShowsPrivacy() {
        user.signIn()
        open(R.string.about_title)
        // The version name and code, as the about screen prints them.
        user.waitFor("1.7.9 (10709)")
        user.tapInList(user.string(R.string.profile_check_update))
        user.waitFor(user.string(R.string.profile_up_to_date))
        user.tapInList(user.string(R.string.support_action))
        val mail = lastStarted()
        // Support opens a SENDTO intent whose mailto address is the support_email resource.
        assertEquals(Intent.ACTION_SENDTO to "mailto:" + user.string(R.string.support_email), mail.action to mail.dataString)
        user.tapInList(user.string(R.string.privacy_title))
        // Privacy opens a separate PrivacyActivity rather than a screen inside MainActivity.
        assertEquals(PrivacyActivity::class.java.name, lastStarted().component!!.className)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = StandInApp.use()
    }
}
