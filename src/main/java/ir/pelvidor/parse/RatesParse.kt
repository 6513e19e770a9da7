package ir.pelvidor.parse

import ir.pelvidor.wire.RateInstrument

/**
 * Numeric cells below this rial value are ignored so that row numbers or block counts are not
 * taken as the rate.
 */
private const val MIN_OFFICIAL_RIAL = 1000.0

/** ISO currency codes the CBI publishes that we surface (subset of [RateInstrument]). */
val OFFICIAL_CURRENCY_CODES: Map<String, RateInstrument> = mapOf(
    "USD" to RateInstrument.USD, "EUR" to RateInstrument.EUR, "AED" to RateInstrument.AED,
    "GBP" to RateInstrument.GBP, "TRY" to RateInstrument.TRY, "CNY" to RateInstrument.CNY,
    "IQD" to RateInstrument.IQD, "JPY" to RateInstrument.JPY, "CAD" to RateInstrument.CAD,
    "AUD" to RateInstrument.AUD, "CHF" to RateInstrument.CHF, "RUB" to RateInstrument.RUB,
)

private val ROW_RE = Regex("<tr\\b[^>]*>([\\s\\S]*?)</tr>", RegexOption.IGNORE_CASE)
private val CELL_RE = Regex("<t[dh]\\b[^>]*>([\\s\\S]*?)</t[dh]>", RegexOption.IGNORE_CASE)
private val TAG_RE = Regex("<[^>]*>")
private val WS_RE = Regex("\\s+")
// Code appears as a standalone alphabetic token (not inside words like "EURASIA").
private val CODE_RE = Regex("(?:^|[^A-Za-z])([A-Z]{3})(\\d{0,4})(?![A-Za-z])")
private val DECIMAL_RE = Regex("^\\d+(\\.\\d+)?$")
// Last number in the label, optionally followed by "عدد".
private val BLOCK_RE = Regex("(\\d[\\d,٬،]*)\\s*(?:عدد\\s*)?(?=[^\\d]*$)")

/** Split HTML into rows of cell texts. Pure: regex over the markup, no interpretation. */
fun cellsOf(html: String): List<List<String>> =
    ROW_RE.findAll(html).mapNotNull { row ->
        val cells = CELL_RE.findAll(row.groupValues[1])
            .map { detag(it.groupValues[1]) }
            .toList()
        // Rows with no td/th cells are dropped.
        cells.takeIf { it.isNotEmpty() }
    }.toList()

/**
 * Tags become spaces rather than vanishing, so text from neighbouring elements does not merge.
 */
private fun detag(s: String): String =
    WS_RE.replace(
        TAG_RE.replace(s, " ").replace("&nbsp;", " ", ignoreCase = true)
            .replace("&amp;", "&", ignoreCase = true), " ",
    ).trim()

/**
 * Parse a raw CBI numeric string. Strips thousands separators (`,`, Arabic `٬`, Arabic
 * `،`, non-breaking and thin spaces), maps the Arabic decimal separator `٫` to `.`, and
 * folds Persian/Arabic digits to ASCII. Returns null on empty / non-numeric / non-positive
 * / non-finite.
 */
fun parseOfficialNumber(raw: String): Double? {
    val sb = StringBuilder(raw.length)
    for (ch in raw.trim()) {
        val code = ch.code
        when {
            code == 0x2C || code == 0x066C || code == 0x060C || code == 0xA0 ||
                code == 0x202F || code == 0x2009 -> continue
            // For example, "۱۲۳٬۴۵۶٫۵" becomes "123456.5".
            code == 0x066B -> sb.append('.')
            code in 0x06F0..0x06F9 -> sb.append('0' + (code - 0x06F0))
            code in 0x0660..0x0669 -> sb.append('0' + (code - 0x0660))
            else -> sb.append(ch)
        }
    }
    val cleaned = sb.toString()
    if (!DECIMAL_RE.matches(cleaned)) return null
    val n = cleaned.toDoubleOrNull()
    return if (n == null || !n.isFinite() || n <= 0) null else n
}

/**
 * Unit block size for a CBI row label: the last number in it ("دلار آمریکا (۲۰)" → 20).
 * CBI prices are quoted per block of units; divide by this to get the per-unit price.
 * No number, or a number below 1 → 1.
 */
fun blockSizeOf(label: String): Double {
    val folded = StringBuilder()
    for (ch in label) {
        val code = ch.code
        // Only Persian digits are folded here. Arabic-Indic digits are folded by
        // parseOfficialNumber.
        folded.append(if (code in 0x06F0..0x06F9) '0' + (code - 0x06F0) else ch)
    }
    val m = BLOCK_RE.find(folded.toString())
    val n = m?.groupValues?.get(1)?.let(::parseOfficialNumber)
    // A value of 0 or a fraction falls back to 1, so the later division never divides by zero.
    return if (n == null || n < 1) 1.0 else n
}

/** Resolve the CBI code in a currency cell to our instrument (null = skip the row). */
fun matchCurrencyCode(cell: String): RateInstrument? {
    val hit = CODE_RE.find(cell.trim()) ?: return null
    return OFFICIAL_CURRENCY_CODES[hit.groupValues[1]]
}

/**
 * Parse the CBI daily-exchange-rates HTML page into official rates (IRT per unit).
 * Prices are posted in rial; divide by 10 for IRT, by the unit block for per-block rows
 * ("USD (20)" = reference per 20 USD). Pure and network-free.
 */
fun parseCbiRates(html: String): List<OfficialRate> {
    // Insertion order follows the page order of the first row for each instrument.
    val out = LinkedHashMap<RateInstrument, Double>() // first occurrence wins
    for (cells in cellsOf(html)) {
        // Rows with fewer than 3 cells cannot hold a label and a rate.
        if (cells.size < 3) continue
        var idx = -1
        var instrument: RateInstrument? = null
        var currencyLabel = ""
        for ((i, cell) in cells.withIndex()) {
            val inst = matchCurrencyCode(cell)
            if (inst != null) { idx = i; instrument = inst; currencyLabel = cell; break }
        }
        if (instrument == null || instrument in out) continue
        var rialRate: Double? = null
        // The rate is the first qualifying number to the right of the code cell.
        for (cell in cells.subList(idx + 1, cells.size)) {
            val n = parseOfficialNumber(cell)
            if (n != null && n >= MIN_OFFICIAL_RIAL) { rialRate = n; break }
        }
        if (rialRate == null) continue
        // For example, 1,200,000 rial for a block of 20 gives 120,000 IRT per block, or 6,000 IRT
        // per unit.
        val irt = (rialRate / RIAL_PER_TOMAN) / blockSizeOf(currencyLabel)
        if (irt > 0) out[instrument] = irt
    }
    return out.map { (instrument, price) -> OfficialRate(instrument, price) }
}
