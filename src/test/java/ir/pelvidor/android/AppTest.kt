/*
 * Drives the authentication screens of MainActivity through Compose test nodes: launch, sign-up
 * with keyboard focus and funnel reporting, a wrong-password retry, an address suggestion with a
 * duplicate refusal, a password reset, and the Google browser round trip. Every test starts on the
 * login screen and reaches its end state only by tapping and typing, except the Google test, which
 * plays the browser's part with OkHttp. The @BeforeClass hook calls StandInApp.use before any test
 * runs.
 */
package ir.pelvidor.android

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import android.content.Intent
import android.net.Uri
import ir.pelvidor.StandIn
import ir.pelvidor.android.data.PrefsFunnelLedger
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as its user meets it: launched, signed up, signed in, refused a wrong password. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AppTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private fun string(id: Int) = app.activity.getString(id)

    /**
     * Unlike AppDriver.seen, this matches whole texts only, and it fails the test after 10 s.
     */
    private fun waitFor(text: String) = app.waitUntil(10_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun launchShowsTheLoginScreen() {
        // Waiting first lets the first composition and any start-up navigation settle before the
        // assertions.
        waitFor(string(R.string.auth_sign_in_action))
        app.onNodeWithText(string(R.string.auth_email)).assertExists()
        app.onNodeWithText(string(R.string.auth_no_account)).assertExists()
    }

    @Test fun signUpReachesTheShell() {
        waitFor(string(R.string.auth_no_account))
        app.onNodeWithText(string(R.string.auth_no_account)).performClick()
        app.onNodeWithText(string(R.string.auth_name)).performTextInput("Ali")
        // The keyboard's Next moves on to the email field.
        app.onNodeWithText(string(R.string.auth_name)).performImeAction()
        // assertIsFocused proves the IME action moved focus onto the email field, not merely that
        // the field exists.
        app.onNodeWithText(string(R.string.auth_email)).assertIsFocused()
        app.onNodeWithText(string(R.string.auth_email)).performTextInput(StandInApp.newEmail())
        app.onNodeWithText(string(R.string.auth_password)).performTextInput("password1")
        app.onNodeWithText(string(R.string.auth_sign_up_action)).performClick()
        // Reaching the chat home comes before the funnel check that follows, where sent must equal
        // exactly first_open, auth_shown and signed_in; an extra or missing step keeps that wait
        // running until it fails after 5 s.
        waitFor(string(R.string.chat_empty_title))
        // A fresh install reports its funnel steps so far.
        app.waitUntil(5_000) { PrefsFunnelLedger(app.activity).sent == setOf("first_open", "auth_shown", "signed_in") }
    }

    @Test fun signInRefusesAWrongPasswordThenReachesTheShell() {
        // The account's password is password1, which is why only the second attempt below
        // succeeds.
        val email = StandInApp.account()
        waitFor(string(R.string.auth_sign_in_action))
        app.onNodeWithText(string(R.string.auth_email)).performTextInput(email)
        app.onNodeWithText(string(R.string.auth_password)).performTextInput("wrong-password")
        // The sign-in label matches more than one node, so index 1 clicks the second match.
        app.onAllNodesWithText(string(R.string.auth_sign_in_action))[1].performClick()
        waitFor(string(R.string.auth_error_wrong))
        // Clearing is required because performTextInput inserts at the cursor; without it the
        // field would end up holding wrong-password followed by password1.
        app.onNodeWithText(string(R.string.auth_password)).performTextClearance()
        app.onNodeWithText(string(R.string.auth_password)).performTextInput("password1")
        app.onAllNodesWithText(string(R.string.auth_sign_in_action))[1].performClick()
        waitFor(string(R.string.chat_empty_title))
    }

    @Test fun signUpSuggestsTheMeantAddressAndRefusesATakenOne() {
        val taken = StandInApp.account(StandInApp.newEmail().replace("test.ir", "gmail.com"))
        waitFor(string(R.string.auth_no_account))
        app.onNodeWithText(string(R.string.auth_no_account)).performClick()
        app.onNodeWithText(string(R.string.auth_name)).performTextInput("Sara")
        app.onNodeWithText(string(R.string.auth_email)).performTextInput(taken.replace("gmail.com", "gmial.com"))
        // The did-you-mean text is formatted with the taken address, so the node exists only if
        // the app suggested exactly that correction.
        app.onNodeWithText(app.activity.getString(R.string.auth_did_you_mean, taken)).performClick()
        app.onNodeWithText(string(R.string.auth_password)).performTextInput("password1")
        app.onNodeWithText(string(R.string.auth_sign_up_action)).performClick()
        waitFor(string(R.string.auth_error_exists))
    }

    @Test fun aPasswordResetIsRequested() {
        waitFor(string(R.string.auth_forgot_password))
        app.onNodeWithText(string(R.string.auth_forgot_password)).performClick()
        app.onNodeWithText(string(R.string.auth_email)).performTextInput("someone@gmail.com")
        app.onNodeWithText(string(R.string.auth_reset_action)).performClick()
        waitFor(string(R.string.auth_reset_sent))
        // The typed address is on gmail.com, and the reset screen is expected to add this hint for
        // it.
        app.onNodeWithText(string(R.string.auth_reset_gmail_hint)).assertExists()
    }

    @Test fun googleSignInEndsThroughTheDeepLink() {
        waitFor(string(R.string.auth_google))
        app.onNodeWithText(string(R.string.auth_google)).performClick()
        val start = shadowOf(app.activity).nextStartedActivity.data.toString()
        // The message argument prints the actual URL whenever either end check fails.
        assertTrue(start, start.startsWith(StandIn.url + "/native/google?state=") && start.endsWith("&target=android"))
        // The browser's part: the stand-in's Google page hands back to the app's deep link.
        val back = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(start).build()).execute().use { it.header("Location")!! }
        // back is the Location header of the server's redirect, read with redirects turned off so
        // the app's deep link is captured rather than followed. Only create() runs on this second
        // activity, and the wait below checks the rule's activity for the chat home.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(back))).create()
        waitFor(string(R.string.chat_empty_title))
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = StandInApp.use()
    }
}
