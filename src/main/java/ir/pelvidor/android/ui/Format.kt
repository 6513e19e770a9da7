/*
 * Turns raw values into display strings for Compose UI: locale-aware whole numbers, compact
 * counters, relative times, dates, seller labels and currency labels. Every formatter hangs off
 * rememberLocale, which is keyed on the current Configuration, so a language change rebuilds the
 * cached formatters through remember. Time inputs are ISO-8601 instant strings that parseInstant
 * turns into an Instant or null. Each caller picks its own fallback for unparseable input: null
 * from relativeTime and resetsIn, and the first ten characters of the raw string from absoluteDate
 * and elapsedOrDate.
 */
package ir.pelvidor.android.ui

import android.icu.text.CompactDecimalFormat
import android.icu.text.DateFormat
import android.icu.text.RelativeDateTimeFormatter

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource

import ir.pelvidor.android.R
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.PriceQuote

import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Date
import java.util.Locale

/** Below this full-day span, "updated 20 ساعت پیش" beats the opaque "۳ اسفند". */
private const val HOURS_PER_DAY: Int = 24

private const val MS_PER_MINUTE: Long = 60_000L

private const val MS_PER_HOUR: Long = 60L * MS_PER_MINUTE

/**
 * Int times Long promotes to Long, so a day is 24 × 3,600,000 = 86,400,000 ms.
 */
private const val MS_PER_DAY: Long = HOURS_PER_DAY * MS_PER_HOUR

/**
 * The device locale, re-read whenever the system configuration changes.
 */
@Composable
fun rememberLocale(): Locale {
    // Reading LocalConfiguration makes this composable recompose on configuration changes, and the
    // configuration object then serves as the remember key.
    val configuration = LocalConfiguration.current

    return remember(configuration) {
        // The first entry of the locale list is the preferred one; the JVM default covers the case
        // where the list yields no first entry.
        configuration.locales[0] ?: Locale.getDefault()
    }
}

/**
 * A locale-aware whole-number formatter.
 */
@Composable
fun rememberNumberFormat(): NumberFormat {
    val locale = rememberLocale()

    // The integer instance rounds to whole numbers and adds the locale's grouping separators; it
    // is rebuilt only when the locale changes.
    return remember(locale) { NumberFormat.getIntegerInstance(locale) }
}

/**
 * A compact counter formatter ("۳۴۵ هزار", "1.2M"). ICU (`android.icu`) because the framework
 * `NumberFormat` has no compact-decimal style. Shares `rememberLocale`, so the digit shapes
 * track the active app language.
 */
@Composable
fun rememberCompactNumberFormat(): android.icu.text.NumberFormat {
    val locale = rememberLocale()

    return remember(locale) {
        CompactDecimalFormat
            .getInstance(locale, CompactDecimalFormat.CompactStyle.SHORT)
            .apply {
                // With SHORT style and this cap, 1,234,567 shows as "1.2M" rather than with more
                // decimals.
                maximumFractionDigits = COMPACT_FRACTION_DIGITS
            }
    }
}

/** At most one fraction digit in a compact counter. */
private const val COMPACT_FRACTION_DIGITS: Int = 1

/**
 * Wrap inserted run-time text (prices, sellers, band labels) in bidi isolates so a Latin seller
 * name in Persian UI can't reorder surrounding punctuation.
 */
fun bidiIsolate(value: String): String = "\u2068$value\u2069"

/**
 * A localized "updated … ago" label.
 * Null when [iso] is unparseable, so callers can drop the segment entirely.
 */
@Composable
fun relativeTime(iso: String): String? {
    // An unparseable string drops the whole label rather than showing a wrong age.
    val then = parseInstant(iso) ?: return null
    // toMinutes truncates: 59 s gives 0 and 119 s gives 1. A future instant gives a negative
    // count, which the next check treats as just now.
    val minutes = Duration.between(then, Instant.now()).toMinutes()
    if (minutes < 1) return stringResource(R.string.time_just_now)
    // The count goes through formatCount, so its digits follow the locale just like prices do.
    if (minutes < 60) return stringResource(R.string.time_minutes_ago, formatCount(minutes))

    // Every age of an hour or more, including several days, is shown in whole truncated hours: 150
    // minutes gives 2.
    return stringResource(R.string.time_hours_ago, formatCount(minutes / 60))
}

/**
 * Subline for a quote's capture time: quotes younger than a day read "updated 20 ساعت پیش";
 * older ones fall back to [absoluteDate]'s full date.
 */
@Composable
fun elapsedOrDate(iso: String): String {
    // Unparseable input falls back to its first ten characters, which is the date part when the
    // string is an ISO date-time.
    val then = parseInstant(iso) ?: return iso.take(SHORT_DATE_LENGTH)
    // Hours are truncated, so an age of 23 h 59 m still counts as 23 and takes the relative
    // branch.
    val hours = Duration.between(then, Instant.now()).toHours()

    // relativeTime reparses the same string, so its null fallback to absoluteDate only guards the
    // types.
    return if (hours < HOURS_PER_DAY) (relativeTime(iso) ?: absoluteDate(iso)) else absoluteDate(iso)
}

/**
 * Localized time until [iso] ("یک ساعت دیگر"), in days, hours or minutes. Null when [iso] is
 * unparseable or the moment has passed.
 */
@Composable
fun resetsIn(iso: String): String? {
    // The locale and the minutes left are remember keys below, so a language change or a later
    // recomposition rebuilds the label.
    val locale = rememberLocale()
    val then = parseInstant(iso) ?: return null
    // The duration runs from now to the target, so a moment in the past gives zero or less.
    val millis = Duration.between(Instant.now(), then).toMillis()
    // A moment that has passed, or is exactly now, has nothing to count down.
    if (millis <= 0) return null

    return remember(then, locale, millis / MS_PER_MINUTE) {
        val formatter = RelativeDateTimeFormatter.getInstance(locale)
        val (quantity, unit) =
            when {
                // Each unit is rounded to the nearest whole: 36 hours (129,600,000 ms) is 1.5
                // days, which rounds to 2. Likewise 90 minutes rounds to 2 hours.
                millis >= MS_PER_DAY ->
                    Math.round(millis.toDouble() / MS_PER_DAY) to RelativeDateTimeFormatter.RelativeUnit.DAYS
                // Between an hour and a day the unit is hours. Below an hour it is minutes, with a
                // floor of 1, so 20 seconds reads as one minute rather than zero.
                millis >= MS_PER_HOUR ->
                    Math.round(millis.toDouble() / MS_PER_HOUR) to RelativeDateTimeFormatter.RelativeUnit.HOURS
                else ->
                    maxOf(1L, Math.round(millis.toDouble() / MS_PER_MINUTE)) to
                        RelativeDateTimeFormatter.RelativeUnit.MINUTES
            }
        // Direction NEXT gives the future phrasing, such as "in 2 days", in the locale's language.
        formatter.format(quantity.toDouble(), RelativeDateTimeFormatter.Direction.NEXT, unit)
    }
}

/** A localized medium date, e.g. "١۴ تیر ۱۴۰۵" in fa or "Jul 5, 2026" in en. */
@Composable
fun absoluteDate(iso: String): String {
    val locale = rememberLocale()
    val then = parseInstant(iso) ?: return iso.take(SHORT_DATE_LENGTH)

    return remember(then, locale) {
        // calendarLocale swaps in the calendar before DateFormat picks its pattern, so Farsi users
        // see Persian-calendar months; Date.from converts to the java.util.Date that ICU
        // DateFormat formats.
        DateFormat.getDateInstance(DateFormat.MEDIUM, calendarLocale(locale)).format(Date.from(then))
    }
}

/**
 * The calendar to format dates with: a Farsi locale gets the Persian calendar, an Arabic
 * locale gets Gregorian; any other locale is used as is.
 */
private fun calendarLocale(locale: Locale): Locale =
    when (locale.language) {
        "fa" -> locale.withCalendar("persian")
        "ar" -> locale.withCalendar("gregory")
        else -> locale
    }

/**
 * Adds the Unicode "ca" (calendar) keyword and keeps the receiver's language, region and other
 * settings.
 */
private fun Locale.withCalendar(calendar: String): Locale =
    Locale
        .Builder()
        .setLocale(this)
        .setUnicodeLocaleKeyword("ca", calendar)
        .build()

/** Localized count string ("۲۰" / "20") with the same digit treatment as prices. */
@Composable
private fun formatCount(value: Long): String = rememberNumberFormat().format(value)

/**
 * Only a DateTimeParseException becomes null; a local date-time with no zone or offset fails to
 * parse.
 */
private fun parseInstant(iso: String): Instant? =
    try {
        Instant.parse(iso)
    } catch (_: DateTimeParseException) {
        null
    }

/**
 * Aggregator registrable hosts whose own storefront can show up as a quote's site; such a
 * site is no real seller name.
 */
private val AGGREGATOR_OWN_HOSTS = setOf("torob.com", "emalls.ir")

/**
 * Whether [site] is a registrable host of one of the [AGGREGATOR_OWN_HOSTS]: trimmed,
 * lowercased, any leading `www.` dropped, then matched exactly against the set.
 */
fun isAggregatorOwnHost(site: String?): Boolean =
    site?.trim()?.lowercase(Locale.ROOT)?.removePrefix("www.") in AGGREGATOR_OWN_HOSTS

/**
 * The display label for a price quote: the trimmed site name, else the site unless it is an
 * aggregator's own host, or null when no seller name is known.
 */
fun quoteSellerLabel(quote: PriceQuote): String? =
    when {
        // A non-blank site name wins after trimming; the ?. exists only for the compiler, since
        // the blank check already rules out null.
        !quote.siteName.isNullOrBlank() -> quote.siteName?.trim()
        isAggregatorOwnHost(quote.site) -> null
        // Otherwise the site is shown as stored, untrimmed; an empty site yields null.
        quote.site.isNotEmpty() -> quote.site
        else -> null
    }

/** Localized abbreviation for a stored-canonical [currency]. */
@Composable
fun currencyLabel(currency: Currency): String = stringResource(currency.labelRes())

/**
 * The length of the yyyy-MM-dd prefix of an ISO date-time.
 */
private const val SHORT_DATE_LENGTH = 10

/**
 * The when is exhaustive over Currency, so adding a constant fails compilation until it gets a
 * label.
 */
@StringRes
private fun Currency.labelRes(): Int =
    when (this) {
        Currency.IRT -> R.string.currency_irt
        Currency.IRR -> R.string.currency_irr
        Currency.USD -> R.string.currency_usd
        Currency.EUR -> R.string.currency_eur
    }
