package ir.pelvidor.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ir.pelvidor.android.agent.CrawlAgentService
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: `mvn -q test -Dtest=RunApp` launches MainActivity inside Robolectric against the
 * stand-in server (stubs/server), with the crawl agent service running as the system would run
 * it, prints what the screen shows and writes a screenshot (-Dshot, default target/app.png).
 * `-Dstart.email=… -Dstart.password=…` signs up (or in) through the login screen, and
 * `-Dstart.ask=…` then sends that chat message and waits for the reply.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fa-w360dp-h800dp-xhdpi")
class RunApp {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private fun string(id: Int) = app.activity.getString(id)
    private fun seen(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun show(step: String) {
        app.waitForIdle()
        println("== $step")
        visibleTexts(app.activity).forEach { println("screen: $it") }
    }

    @Test fun launch() {
        val agent = Robolectric.buildService(CrawlAgentService::class.java).create()
        app.waitUntil(15_000) { seen(string(R.string.auth_sign_in_action)) || seen(string(R.string.chat_empty_title)) }
        show("launched")
        val email = System.getProperty("start.email")
        if (email != null) {
            val password = System.getProperty("start.password", "password1")
            app.onNodeWithText(string(R.string.auth_no_account)).performClick()
            app.onNodeWithText(string(R.string.auth_name)).performTextInput(email.substringBefore('@'))
            app.onNodeWithText(string(R.string.auth_email)).performTextInput(email)
            app.onNodeWithText(string(R.string.auth_password)).performTextInput(password)
            app.onNodeWithText(string(R.string.auth_sign_up_action)).performClick()
            app.waitUntil(15_000) { seen(string(R.string.chat_empty_title)) || seen(string(R.string.auth_error_exists)) }
            if (seen(string(R.string.auth_error_exists))) {
                app.onNodeWithText(string(R.string.auth_have_account)).performClick()
                app.onNodeWithText(string(R.string.auth_sign_in_action)).performClick()
                app.waitUntil(15_000) { seen(string(R.string.chat_empty_title)) }
            }
            show("signed in")
        }
        System.getProperty("start.ask")?.let { question ->
            // The agent finds the session in the cookie store on its next poll (every 5 s).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            app.onNode(hasSetTextAction()).performTextInput(question)
            app.onNodeWithText(string(R.string.chat_send)).performClick()
            app.waitUntil(90_000) { seen(string(R.string.action_copy)) || seen(string(R.string.error_generic)) }
            show("answered")
        }
        val file = File(System.getProperty("shot", "target/app.png"))
        screenshot(app.activity, file)
        println("screenshot: " + file.absolutePath)
        agent.destroy()
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = StandInApp.use()
    }
}
