package ir.pelvidor.android.data

import android.content.Context
import android.content.res.Configuration
import android.webkit.CookieManager

import ir.pelvidor.wire.ChatLocale

import java.util.Locale

// The app's display language, stored locally in the "ui" preferences. Applied via `wrap(Context)`:
// resource locale resolution reads the configuration once, at context creation, so the base
// context has to be wrapped before it is used.
object AppLocale {
    private const val PREFS = "ui"
    private const val KEY = "locale"

    /**
     * A user-explicit choice wins; otherwise map from the device locale, falling back to FA.
     */
    fun current(context: Context): ChatLocale {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)
        // The stored name must match an entry exactly. A missing or unknown value falls through to
        // the device mapping instead of failing.
        ChatLocale.entries.firstOrNull { it.name == stored }?.let { return it }
        // Only the language of the top system locale is compared, so "en-GB" maps to EN and any
        // unlisted language maps to FA.
        return when (context.resources.configuration.locales[0]?.language) {
            "en" -> ChatLocale.EN
            "ar" -> ChatLocale.AR
            else -> ChatLocale.FA
        }
    }

    fun set(context: Context, locale: ChatLocale) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, locale.name)
            .apply()
        // Runs after the preference edit is queued. `apply()` writes to disk asynchronously, so
        // the write may not have finished yet.
        writeWebCookie(context, locale)
    }

    // Mirrors the choice into the web app's `NEXT_LOCALE` cookie as the lowercased tag.
    // Fire-and-forget: failures are ignored.
    private fun writeWebCookie(context: Context, locale: ChatLocale) {
        runCatching {
            val token = locale.name.lowercase()
            val manager = CookieManager.getInstance()
            manager.setAcceptCookie(true)
            // Max-Age 31536000 seconds is 365 days.
            manager.setCookie(
                ServerUrls.web,
                "NEXT_LOCALE=$token; Path=/; Max-Age=31536000",
            )
            // Writes the in-memory cookie store to disk so the cookie survives the process being
            // killed.
            manager.flush()
        }
    }

    /**
     * Returns [base] re-configured so its resources (and any view inflated from it) resolve
     * against the chosen [ChatLocale] rather than the bare system configuration.
     */
    fun wrap(base: Context): Context {
        val locale = current(base).toJavaLocale()
        val target = base.resources.configuration
        val config = Configuration(target).apply {
            setLocale(locale)
            setLayoutDirection(locale) // layout direction follows the locale
        }
        // Returns a new context; [base] keeps its own configuration.
        return base.createConfigurationContext(config)
    }

    fun ChatLocale.toJavaLocale(): Locale = when (this) {
        ChatLocale.FA -> Locale.forLanguageTag("fa-IR")
        ChatLocale.EN -> Locale.ENGLISH
        ChatLocale.AR -> Locale.forLanguageTag("ar-IQ")
    }
}
