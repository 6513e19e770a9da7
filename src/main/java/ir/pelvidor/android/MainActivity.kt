package ir.pelvidor.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ir.pelvidor.android.agent.CrawlAgentService
import ir.pelvidor.android.data.AppContainer
import ir.pelvidor.android.data.AppLocale
import ir.pelvidor.android.data.AppTheme
import ir.pelvidor.android.data.ServerUrls
import ir.pelvidor.android.onboarding.PrivacyActivity
import ir.pelvidor.android.ui.AppRoot
import ir.pelvidor.android.ui.SystemBars
import ir.pelvidor.android.ui.theme.PelvidorTheme
import java.lang.ref.WeakReference

/**
 * A tapped alert, handed to the signed-in shell once: an alert about a watch opens Watches, any
 * other opens Notifications. Built from the alert notification's intent by [from].
 */
data class AlertTap(val id: String, val watchId: String?) {
    companion object {
        const val EXTRA_ID = "ir.pelvidor.alert.id"
        const val EXTRA_WATCH_ID = "ir.pelvidor.alert.watchId"

        fun from(intent: Intent?): AlertTap? =
            intent?.getStringExtra(EXTRA_ID)?.let { AlertTap(it, intent.getStringExtra(EXTRA_WATCH_ID)) }
    }
}

/**
 * The app: the locale-wrapped Compose root over the container, the Google sign-in deep link
 * (`pelvidor://auth`), alert taps, and the crawl agent started alongside.
 */
class MainActivity : ComponentActivity() {
    private val container: AppContainer get() = (application as PelvidorApp).container
    private var tap by mutableStateOf<AlertTap?>(null)

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.prepareTransparentBars(this)
        container.activity = WeakReference(this)
        handle(intent)
        // The agent outlives this activity: it keeps crawling for the server while signed in.
        CrawlAgentService.start(this)
        setContent {
            val theme by AppTheme.choice(this).collectAsState()
            PelvidorTheme {
                AppRoot(
                    container = container,
                    locale = AppLocale.current(this),
                    onSetLocale = { AppLocale.set(this, it); recreate() },
                    theme = theme,
                    onSetTheme = { AppTheme.set(this, it) },
                    onOpenUrl = { openExternalLink(this, Uri.parse(it)) },
                    onContactSupport = ::contactSupport,
                    onPrivacy = { startActivity(Intent(this, PrivacyActivity::class.java)) },
                    onGoogleSignIn = { openExternalLink(this, Uri.parse(container.handoff.startUrl(ServerUrls.web))) },
                    resetRedirectUrl = ServerUrls.web + "/reset-password",
                    tap = tap,
                    onAlertTapHandled = { tap = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /** An alert tap, or the end of the Google sign-in hand-off. */
    private fun handle(intent: Intent?) {
        AlertTap.from(intent)?.let { tap = it }
        if (intent?.data?.scheme != "pelvidor") return
        val token = container.handoff.consume(intent.dataString)
        if (token != null) container.auth.completeGoogleHandoff(token) else container.auth.googleSignInFailed()
    }

    private fun contactSupport() {
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)))
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject))
            .putExtra(Intent.EXTRA_TEXT, getString(R.string.support_email_body, BuildConfig.VERSION_NAME))
        try {
            startActivity(mail)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.support_no_mail_app, Toast.LENGTH_LONG).show()
        }
    }
}

/** Hands [url] to whatever app handles it (browser, dialer, store); nothing happens when none does. */
fun openExternalLink(context: Context, url: Uri) {
    val intent = Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(intent) }
}

/** Opens the system share sheet for [text], with [subject] where the target shows one. */
fun Context.shareText(text: String, subject: String?) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    subject?.let { send.putExtra(Intent.EXTRA_SUBJECT, it) }
    runCatching { startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
