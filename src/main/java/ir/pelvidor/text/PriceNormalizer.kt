package ir.pelvidor.text

import ir.pelvidor.wire.Currency

private const val PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹"
private const val ARABIC_DIGITS = "٠١٢٣٤٥٦٧٨٩"

/**
 * Pure string→ASCII digit transliteration.
 * Persian and Arabic-Indic digits are transliterated to ASCII; other characters are preserved.
 */
fun toAsciiDigits(input: String): String = buildString(input.length) {
    for (c in input) {
        val p = PERSIAN_DIGITS.indexOf(c)
        if (p >= 0) {
            append('0' + p)
            continue
        }
        val a = ARABIC_DIGITS.indexOf(c)
        if (a >= 0) {
            append('0' + a)
            continue
        }
        append(c)
    }
}


// Separators: ., ٫ (Arabic decimal sep), ٬ (Arabic thousands sep), ، (Arabic comma)
private val SEPARATORS = ".,\u066B\u066C\u060C"
/**
 * A run starts and ends on a digit, so trailing punctuation is excluded.
 */
private val NUMBER_RUN = Regex("\\d[\\d$SEPARATORS]*\\d|\\d")
private val RIAL = Regex("ریال|rial|﷼", RegexOption.IGNORE_CASE)
private val SEPARATOR = Regex("[$SEPARATORS]")

/**
 * Reduces one numeric run to its integer digits.
 *
 * Separator disambiguation:
 *   (a) first segment length <= 3 AND all remaining segments are exactly 3 digits:
 *       the separators group thousands and all segments are joined;
 *   (b) otherwise, if the last segment length <= 3 it is a fractional tail and is dropped.
 * Otherwise all segments are joined.
 */
private fun digitsOf(run: String): String {
    val segments = run.split(SEPARATOR)
    // single-segment ⇒ no separator ⇒ ASCII digits by construction
    if (segments.size == 1) return run

    // "1,250,000" -> "1250000". "12.5" fails this test and falls to (b), giving "12". "12345.678"
    // also goes to (b), giving "12345".
    val thousandsGrouped = segments.first().length <= 3 && segments.drop(1).all { it.length == 3 }
    if (thousandsGrouped) return segments.joinToString("")

    // (b) tail-segment trim: last end length <=3 ⇒ drop it.
    if (segments.last().length <= 3) return segments.dropLast(1).joinToString("")

    return segments.joinToString("")
}

fun parsePrice(raw: String): ParsedPrice? {
    if (raw.isEmpty()) return null
    // Digits of every run are concatenated in order of appearance.
    val digits = NUMBER_RUN.findAll(toAsciiDigits(raw)).joinToString("") { digitsOf(it.value) }
    if (digits.isEmpty()) return null
    // Digit strings too large for a Long give null.
    val value = digits.toLongOrNull() ?: return null // OVERFLOW GUARD
    if (value <= 0L) return null // zero/negative → no price
    // IRR only when a rial marker appears anywhere in raw; otherwise IRT.
    return ParsedPrice(value, if (RIAL.containsMatchIn(raw)) Currency.IRR else Currency.IRT)
}
