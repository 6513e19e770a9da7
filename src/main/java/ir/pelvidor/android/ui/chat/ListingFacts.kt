package ir.pelvidor.android.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.bidiIsolate
import ir.pelvidor.android.ui.currencyLabel
import ir.pelvidor.android.ui.rememberLocale
import ir.pelvidor.android.ui.rememberNumberFormat
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.ListingFacts
import ir.pelvidor.wire.PriceQuote
import java.text.NumberFormat

/**
 * Compared exactly against the normalised text, so this must use Farsi kaf and contain no spaces,
 * digits or ZWNJ.
 */
private const val GROUND_FLOOR = "همکف"

// A floor number, optionally followed by "از" and the building's floor count.
private val FLOOR_SHAPE = Regex("(\\d+)(?: ?از ?(\\d+))?")

/**
 * The listing's facts as display parts, in a fixed order; absent fields are skipped.
 * A pure function of the fields and a [ListingLabels] bundle.
 */
internal fun listingFactParts(facts: ListingFacts, labels: ListingLabels,): List<String> = buildList {
    facts.areaM2?.let { add(labels.area(it)) }
    facts.rooms?.let { add(labels.rooms(it)) }
    facts.builtYear?.let { add(labels.builtYear(it)) }
    // A floor of only spaces is dropped instead of showing an empty part.
    facts.floor?.trim()?.takeIf { it.isNotEmpty() }?.let { add(floorPart(it, labels,)) }
    facts.pricePerM2?.let { add(labels.pricePerM2(it)) }
}

/**
 * The floor field is free text. It is normalised first (any digit to its ASCII value,
 * whitespace runs to one space, Arabic kaf to Farsi kaf) and then read as the ground
 * floor, a plain number, or an `x از y` shape. Anything unrecognised is shown as the
 * trimmed original through `floorText`.
 */
internal fun floorPart(raw: String, labels: ListingLabels,): String {
    val collapsed = buildString {
        for (ch in raw.trim()) {
            // This takes any Unicode decimal digit, so Persian and Arabic-Indic digits become
            // ASCII here, e.g. "۱۲" becomes "12".
            val digit = ch.digitToIntOrNull()
            when {
                digit != null -> append(digit)
                // Collapse a whitespace run (including no-break space and ZWNJ) to one space.
                ch.isWhitespace() || ch == '\u00a0' || ch == '\u200c' -> if (!endsWith(' ')) append(' ')
                // ك (U+0643) → ک (U+06A9)
                ch == 'ك' -> append('ک')
                else -> append(ch)
            }
        }
    }
    if (collapsed == GROUND_FLOOR) return labels.groundFloor

    val shape = FLOOR_SHAPE.matchEntire(collapsed)?.destructured ?: return labels.floorText(raw.trim())
    // A digit run too long for Long fails here and falls back to the original text instead of
    // throwing.
    val at = shape.component1().toLongOrNull() ?: return labels.floorText(raw.trim())
    val of = shape.component2()
    return if (of.isEmpty()) {
        labels.floor(at)
    } else {
        // The trimmed original is shown both when the total overflows Long and when floorOf
        // returns null.
        labels.floorOf(at, of.toLongOrNull() ?: return labels.floorText(raw.trim()),) ?: labels.floorText(raw.trim())
    }
}

/**
 * The facts as one " · "-joined line, or null when there is nothing to show.
 */
internal fun listingFactsLine(quote: PriceQuote, labels: ListingLabels,): String? {
    // Null covers both a missing listing and a listing with no facts, so callers never get an
    // empty line.
    val parts = listingFactParts(quote.listing ?: return null, labels,).takeIf { it.isNotEmpty() } ?: return null
    return parts.joinToString(" · ",)
}

/**
 * The listing's trimmed neighbourhood, or null when absent or blank.
 */
internal fun listingNeighbourhood(quote: PriceQuote,): String? =
    quote.listing?.neighbourhood?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Builds the [ListingLabels] for the current locale and resources, remembered across
 * recompositions.
 */
@Composable
internal fun listingLabels(): ListingLabels {
    val format = rememberNumberFormat() // the locale's grouping mark and digit system
    val locale = rememberLocale()
    // Built years are shown without a grouping separator (2026, not 2,026).
    val yearFormat = remember(locale,) { NumberFormat.getIntegerInstance(locale,).apply { isGroupingUsed = false } }
    val currency = currencyLabel(Currency.IRT,)
    val resources = LocalContext.current.resources
    // Rebuilt whenever the number format, year format, currency label or resources change.
    // Otherwise the captured formatters would keep the old locale.
    return remember(format, yearFormat, currency, resources,) {
        // For rooms, 0 uses the studio string. The plural quantity is clamped to 0..Int.MAX_VALUE
        // because getQuantityString takes an Int, but the shown number stays the full Long.
        ListingLabels(
            area = { a ->
                resources.getString(R.string.quotes_listing_area, format.format(a),)
            },
            rooms = { r -> if (r == 0L) resources.getString(R.string.quotes_listing_studio,) else resources.getQuantityString(R.plurals.quotes_listing_rooms, r.coerceIn(0L, Int.MAX_VALUE.toLong(),).toInt(), format.format(r,),) },
            builtYear = { y -> resources.getString(R.string.quotes_listing_built, yearFormat.format(y,),) },
            floor = { f -> resources.getString(R.string.quotes_listing_floor, format.format(f),) },
            floorOf = { at, of -> resources.getString(R.string.quotes_listing_floor_of, format.format(at,), format.format(of,),) },
            groundFloor = resources.getString(R.string.quotes_listing_ground_floor,),
            // Isolated so a mixed-direction value keeps its own order inside the sentence.
            floorText = { resources.getString(R.string.quotes_listing_floor, bidiIsolate(it,),) },
            // The value first, then the unit.
            pricePerM2 = { v -> resources.getString(R.string.quotes_listing_price_per_m2, format.format(v,), currency,) },
        )
    }
}
