/*
 * Drives the onboarding wizard and the web app shell under Robolectric on a 400dp-by-1000dp
 * screen. The first test taps each wizard step in order: the notification grant, the battery
 * exemption, the privacy link and start. After each tap it checks the permission request or intent
 * that the tap left on the activity's shadow. The second test builds the shell directly and checks
 * its first load, which links it keeps or hands off, and how back walks its history. Both tests
 * rely on the class setup pointing the app at StandIn before any activity reads its server.
 */
package ir.pelvidor.android

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ir.pelvidor.StandIn
import ir.pelvidor.android.data.PrefsFunnelLedger
import ir.pelvidor.android.onboarding.OnboardingActivity
import ir.pelvidor.android.onboarding.PrivacyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The onboarding wizard the first-run card opens, its privacy page, and the web app shell. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class SetupTest {
    /**
     * Launches a fresh OnboardingActivity for each test; the wizard test works through this
     * activity and its shadow.
     */
    @get:Rule val app = createAndroidComposeRule<OnboardingActivity>()

    /**
     * Resolves the string resource first, then finds nodes showing that text. index picks among
     * several nodes with the same label, and an out-of-range index throws.
     */
    private fun tap(id: Int, index: Int = 0) = app.onAllNodesWithText(app.activity.getString(id))[index].performClick()

    @Test fun theWizardAsksForItsGrantsShowsPrivacyAndStartsTheApp() {
        val wizard = shadowOf(app.activity)
        tap(R.string.onboarding_notifications_action)
        // The notifications step must request exactly this one permission, compared as a
        // one-element list.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), wizard.lastRequestedPermission.requestedPermissions.toList())
        tap(R.string.onboarding_battery_action, index = 1) // both steps' buttons say Allow
        // Reading nextStartedActivity takes the intent off the shadow's queue, so each later read
        // sees the next intent started.
        val battery = wizard.nextStartedActivity
        // Comparing two pairs checks the action and the package URI in one assertion; the URI must
        // carry this app's own package id.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to "package:ir.pelvidor.android", battery.action to battery.dataString)
        // A stock phone has no auto-start screen, so the advice is a note.
        app.onNodeWithText(app.activity.getString(R.string.onboarding_autostart_generic)).assertExists()

        tap(R.string.onboarding_privacy_link)
        // The link only starts an intent. Building PrivacyActivity from that same intent proves
        // the intent leads to a page showing the privacy body.
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, wizard.nextStartedActivity).setup().get()
        assertTrue(visibleTexts(privacy).contains(privacy.getString(R.string.privacy_body)))

        tap(R.string.onboarding_start)
        // Tapping start must persist completion, so shouldShow now returns false for this context.
        assertFalse(OnboardingActivity.shouldShow(app.activity))
        assertEquals(MainActivity::class.java.name, wizard.nextStartedActivity.component!!.className)
        assertTrue(app.activity.isFinishing)
        // The funnel event is sent off the main flow, so the test polls the ledger's sent set for
        // up to 5 seconds.
        app.waitUntil(5_000) { "setup_done" in PrefsFunnelLedger(app.activity).sent }
    }

    @Test fun theWebAppLoadsTheChatKeepsItsOwnHostAndWalksBack() {
        // setup() runs the activity through create, start and resume, so the first page load has
        // happened before the view tree is read.
        val shell = Robolectric.buildActivity(WebAppActivity::class.java).setup().get()
        // Relies on the content's first child being a container whose first child is the WebView;
        // a different layout makes these casts throw.
        val content = shell.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val web = content.getChildAt(0) as WebView
        assertEquals(StandIn.url + "/chat", shadowOf(web).lastLoadedUrl)

        // Calls the shell's WebViewClient directly with a hand-built main-frame GET that has a
        // gesture. A true result means the shell took the link away from the WebView.
        fun opens(url: String): Boolean = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // A link on the app's own host stays inside the WebView.
        assertFalse(opens(StandIn.url + "/watches"))
        // A product link on another host is handed off.
        assertTrue(opens("https://www.digikala.com/product/dkp-1/"))
        // The handoff is an ACTION_VIEW intent carrying the same link unchanged.
        val external = shadowOf(shell).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.digikala.com/product/dkp-1/", external.action to external.dataString)

        // The pages the user went through inside the shell.
        shadowOf(web).pushEntryToHistory(StandIn.url + "/chat")
        shadowOf(web).pushEntryToHistory(StandIn.url + "/watches")
        // With two history entries, the first back press goes to the earlier page and leaves the
        // activity open.
        shell.onBackPressed()
        assertEquals(StandIn.url + "/chat", web.url)
        assertFalse(shell.isFinishing)
        // Once no earlier page is left, back finishes the activity.
        shell.onBackPressed()
        assertTrue(shell.isFinishing)
    }

    companion object {
        /**
         * Runs once before any test in the class, so every activity reads the StandIn URLs from
         * the system properties.
         */
        @BeforeClass @JvmStatic fun standIn() = StandInApp.use()
    }
}
