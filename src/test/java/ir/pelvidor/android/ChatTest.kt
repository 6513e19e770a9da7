/*
 * Covers the signed-in chat through MainActivity: a first message, the session drawer with back
 * navigation and deletion, stopping a running reply, and a quote's copy, share, open, watch and
 * first-run actions. Tests that need replies from shops call testAgent with the app's cookie and
 * keep the returned FleetClient, so the @After hook can disconnect it. The others run without one
 * and get the no-agent reply. Back presses go through the activity's OnBackPressedDispatcher on
 * the UI thread.
 */
package ir.pelvidor.android

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import ir.pelvidor.StandIn
import ir.pelvidor.android.onboarding.OnboardingActivity
import ir.pelvidor.chat.ApiClient
import ir.pelvidor.chat.MemorySessionCookies
import ir.pelvidor.chat.WatchesApi
import ir.pelvidor.fleet.FleetClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The signed-in shell and the chat, through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ChatTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val user = AppDriver(app)
    private var agent: FleetClient? = null

    @After fun disconnect() {
        agent?.disconnect()
    }

    private fun back() {
        // The dispatcher has to be driven on the main thread; waitForIdle lets the resulting
        // recomposition finish before the next assertion.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitForIdle()
    }

    @Test fun aFirstMessageOpensASessionAndItsReplyArrives() {
        user.signIn()
        user.ask("گوشی A55")
        // No crawl agent is connected for this account, and the reply says so.
        user.waitFor(user.string(R.string.error_no_agent))
        assertTrue(user.seen(user.string(R.string.message_you)))
        assertTrue(user.seen("گوشی A55"))
    }

    @Test fun theDrawerListsSessionsDeletesOneAndBackWalksOut() {
        user.signIn()
        user.ask("یخچال")
        user.waitFor(user.string(R.string.error_no_agent))
        user.openDrawer()
        back() // closes the drawer
        back() // leaves the session for the chat home
        user.waitFor(user.string(R.string.chat_empty_title))
        // On the chat home, back does not leave at once; it raises a confirming toast, which
        // ShadowToast reads.
        back()
        assertEquals(user.string(R.string.nav_exit_confirm), ShadowToast.getTextOfLatestToast())
        user.openDrawer()
        // Deletion asks for confirmation; sidebar_empty appears only once the single session is
        // gone.
        app.onNodeWithContentDescription(user.string(R.string.session_delete_title)).performClick()
        user.tap(user.string(R.string.session_delete_confirm))
        user.waitFor(user.string(R.string.chat_sidebar_empty))
    }

    @Test fun aRunningReplyCanBeStopped() {
        user.signIn()
        // A 30 s delay keeps the reply pending long enough for the stop button to appear and be
        // tapped.
        agent = testAgent(user.cookie, delayMs = 30_000)
        user.ask("گوشی A55")
        user.waitFor(user.string(R.string.chat_stop))
        user.tap(user.string(R.string.chat_stop))
        user.waitFor(user.string(R.string.message_stopped))
    }

    @Test fun aQuoteArrivesCanBeCopiedAndWatched() {
        user.signIn()
        agent = testAgent(user.cookie)
        user.ask("گوشی A55")
        // 20 s gives the agent's crawl time to bring the quote card.
        user.waitFor(user.string(R.string.action_copy), 20_000)
        user.tap(user.string(R.string.action_copy))
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("گوشی سامسونگ A55"))
        user.tap(user.string(R.string.action_share))
        // Sharing starts a chooser, so the shared text sits in the Intent carried as its
        // EXTRA_INTENT.
        val shared = shadowOf(app.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("گوشی سامسونگ A55"))
        user.tapInList("گوشی سامسونگ A55")
        // Tapping the product title opens the product's link.
        assertEquals("https://www.digikala.com/product/dkp-1/", shadowOf(app.activity).nextStartedActivity.dataString)

        user.tapInList(user.string(R.string.watch_add))
        // The slider is found by its ProgressBarRangeInfo. Setting it to 0.2 is expected below to
        // give a target of 18,900,000 on the 21,000,000 baseline, which is 90 percent.
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.2f) }
        user.tapInList(user.string(R.string.watch_submit))
        // Once armed, the quotes card says the price is watched.
        user.waitFor(user.string(R.string.watch_already))
        val watches = runBlocking {
            WatchesApi(ApiClient(StandIn.url, MemorySessionCookies().apply { accept(listOf(user.cookie)) }, "test")).list()
        }
        // Checks the server's copy rather than the screen: exactly one watch, with that baseline
        // and that target.
        assertEquals(listOf(21_000_000L to 18_900_000L), watches.watches.map { it.baselinePrice to it.targetPrice })

        // After the first priced answer, the first-run card offers to set the phone up.
        user.tap(user.string(R.string.first_run_setup_action))
        // The first-run action starts OnboardingActivity instead of navigating inside
        // MainActivity.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(app.activity).nextStartedActivity.component!!.className)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = StandInApp.use()
    }
}
