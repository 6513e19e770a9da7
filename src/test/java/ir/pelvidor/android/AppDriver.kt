package ir.pelvidor.android

import android.webkit.CookieManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import ir.pelvidor.agent.sessionCookieFrom
import ir.pelvidor.android.data.ServerUrls

/** Drives MainActivity the way its user does, against the stand-in server. */
class AppDriver(val app: AndroidComposeTestRule<*, MainActivity>) {
    fun string(id: Int, vararg args: Any): String = app.activity.getString(id, *args)

    fun seen(text: String): Boolean = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, ms: Long = 10_000) = app.waitUntil(ms) { seen(text) }

    fun tap(text: String) {
        app.onNodeWithText(text).performClick()
    }

    /** Taps [text] in a scrolling list, scrolling it into view first. */
    fun tapInList(text: String) {
        app.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Signs in through the login screen with a new stand-in account, landing on the chat home. */
    fun signIn(email: String = StandInApp.account()): String {
        waitFor(string(R.string.auth_sign_in_action))
        app.onNodeWithText(string(R.string.auth_email)).performTextInput(email)
        app.onNodeWithText(string(R.string.auth_password)).performTextInput("password1")
        app.onAllNodesWithText(string(R.string.auth_sign_in_action))[1].performClick()
        waitFor(string(R.string.chat_empty_title))
        return email
    }

    fun ask(text: String) {
        app.onNode(hasSetTextAction()).performTextInput(text)
        tap(string(R.string.chat_send))
    }

    fun openDrawer() {
        app.onNodeWithContentDescription(string(R.string.chat_sidebar_title)).performClick()
        app.waitForIdle()
    }

    val container get() = (app.activity.application as PelvidorApp).container

    /** The session cookie the app keeps in the WebView cookie store. */
    val cookie: String get() = sessionCookieFrom(CookieManager.getInstance().getCookie(ServerUrls.api))!!
}
