/*
 * Checks the two ways a newer release reaches the user. Once per class, StandIn is told that
 * version 1.8.0 (code 10800) is out, newer than the 1.7.9 the app reports. The first test signs in
 * through AppDriver, waits for the prompt naming both versions, taps it and checks the intent and
 * the dismissal. The second test grants the notification permission, creates CrawlAgentService and
 * waits for its background check to post exactly one notification.
 */
package ir.pelvidor.android

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import ir.pelvidor.StandIn
import ir.pelvidor.android.agent.CrawlAgentService
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A newer release on the stand-in's update feed: the prompt on resume, and the agent's background check. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class UpdateTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val user = AppDriver(app)

    @Test fun theShellOffersTheUpdateOnResumeAndOpensTheListing() {
        user.signIn()
        // The body string is formatted with the new version first and the running version second.
        user.waitFor(user.string(R.string.update_available_body, "1.8.0", "1.7.9"))
        user.tap(user.string(R.string.update_get))
        // The tap must start an intent for the release's download page; afterwards the prompt must
        // be gone.
        assertEquals("https://app-vendor.example/#download", shadowOf(app.activity).nextStartedActivity.dataString)
        assertEquals(false, user.seen(user.string(R.string.update_get)))
    }

    @Test fun theAgentsBackgroundCheckPostsANotification() {
        // The grant is given before the service is created, so its check is allowed to post.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildService(CrawlAgentService::class.java).create()
        val notifications = shadowOf(app.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Polls the shadow manager for up to 10 seconds; single() below then requires exactly one
        // notification.
        app.waitUntil(10_000) { notifications.allNotifications.isNotEmpty() }
        val posted = notifications.allNotifications.single()
        assertEquals(user.string(R.string.update_available_title), shadowOf(posted).contentTitle)
        // The notification's content intent must open the same download page as the in-app prompt.
        assertEquals("https://app-vendor.example/#download", shadowOf(posted.contentIntent).savedIntent.dataString)
    }

    companion object {
        @BeforeClass @JvmStatic fun release() {
            StandInApp.use()
            // Runs before any activity or service starts, so the very first update check already
            // sees the new release.
            StandIn.call("/stand-in/release", body = """{"versionCode":10800,"versionName":"1.8.0"}""")
        }
    }
}
