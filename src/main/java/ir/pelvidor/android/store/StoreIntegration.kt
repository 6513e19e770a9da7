package ir.pelvidor.android.store

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.activity.ComponentActivity

import ir.pelvidor.android.BuildConfig
import ir.pelvidor.android.update.StoreLinks
import ir.pelvidor.chat.WebCheckout

/**
 * Payments and rating for the mainline build: money goes through a checkout
 * page opened in the browser, and there is no store page to rate in.
 */
object StoreIntegration {

    val links: StoreLinks = StoreLinks(
        null,
        null,
        "https://app-vendor.example/#download",
    )

    /** Where a sideloaded download asks if there is a newer one. */
    val updateFeedUrl: String = BuildConfig.UPDATE_URL

    fun purchases(context: Context, activity: () -> ComponentActivity?): Purchases =
        Purchases.Bank(WebCheckout(path = CHECKOUT_PATH) { url ->
            openInBrowser(context, url)
        })

    /**
     * True only when the browser was started.
     */
    private fun openInBrowser(context: Context, url: String): Boolean {
        val uri = Uri.parse(url)
        // Only https checkouts are handed to the browser.
        val scheme = uri.scheme?.lowercase()
        // A url without a scheme gives null and is refused too; lowercasing lets HTTPS through.
        if (scheme != "https") {
            Log.e("ppf.billing", "refused to open a checkout that is not https: $scheme")
            return false
        }
        // NEW_TASK lets this start from a non-activity context, such as the application context.
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With no browser installed this throws; the failure is logged and returned as false.
        return runCatching { context.startActivity(intent) }
            .onFailure { Log.w("ppf.billing", "no browser for the checkout: ${it.message}") }
            .isSuccess
    }

    fun rateIntent(packageName: String): Intent? = null

    private const val CHECKOUT_PATH = "/billing/sep"
}
