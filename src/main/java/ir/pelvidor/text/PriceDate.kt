package ir.pelvidor.text

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Relative-spec constants for [parsePriceDate] */
private const val MINUTE_MS = 60_000L
private const val HOUR_MS = 3_600_000L
private const val DAY_MS = 86_400_000L

/** Millisecond-resolution UTC output formatter. */
private val ISO_MS: DateTimeFormatter = DateTimeFormatter
    .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    .withZone(ZoneOffset.UTC)

private val TODAY = Regex("امروز|هم[\u200C ]?اکنون|just[${JS_WS}]*now|\\btoday\\b")
private val YESTERDAY = Regex("دیروز|yesterday")
private val DAY_BEFORE = Regex("پریروز")

private val RELATIVE_RUN = Regex(
    "(\\d+[$JS_WS]*(دقیقه|ساعت|روز|هفته|ماه|سال|minute|hour|day|week|month|year)s?" +
        "(?:[$JS_WS]*(?:و|and|,|،)[$JS_WS]*\\d+[$JS_WS]*" +
        "(دقیقه|ساعت|روز|هفته|ماه|سال|minute|hour|day|week|month|year)s?)*)" +
        "[$JS_WS]*(?:پیش|قبل|ago)",
)
private val RELATIVE_PAIR = Regex(
    "(\\d+)[$JS_WS]*(دقیقه|ساعت|روز|هفته|ماه|سال|minute|hour|day|week|month|year)s?",
)

/**
 * Month and year are fixed 30 and 365 day spans, not calendar-exact. The else branch only ever
 * sees the year words, because the regexes allow no other units.
 */
private fun unitMs(u: String): Long = when (u) {
    "دقیقه", "minute" -> MINUTE_MS
    "ساعت", "hour" -> HOUR_MS
    "روز", "day" -> DAY_MS
    "هفته", "week" -> 7L * DAY_MS
    "ماه", "month" -> 30L * DAY_MS
    else -> 365L * DAY_MS // سال, year
}

/**
 * Resolves English + Persian relative-time strings to epoch-ms.
 * Returns null if the raw string is not a recognised relative expression.
 */
private fun parseRelative(low: String, nowMs: Long): Long? {
    // Order matters: a string containing both a today word and a yesterday word resolves to now.
    if (TODAY.containsMatchIn(low)) return nowMs
    if (YESTERDAY.containsMatchIn(low)) return nowMs - DAY_MS
    if (DAY_BEFORE.containsMatchIn(low)) return nowMs - 2L * DAY_MS

    // Group 1 holds the whole chain of number-unit pairs. Example: "2 hours and 30 minutes ago"
    // gives 2*3,600,000 + 30*60,000 = 9,000,000 ms before nowMs.
    val run = RELATIVE_RUN.find(low) ?: return null
    var totalMs = 0L
    for (pair in RELATIVE_PAIR.findAll(run.groupValues[1])) {
        // Digit runs too long for a Long make the whole expression unrecognised.
        val n = pair.groupValues[1].toLongOrNull() ?: return null
        totalMs += n * unitMs(pair.groupValues[2])
    }
    return nowMs - totalMs
}

/** Jalaali (Persian solar) month names — index 0 = فروردین … 11 = اسفند. */
private val JALALI_MONTHS = listOf(
    listOf("فروردین"), // 01
    listOf("اردیبهشت", "ارد\u064Aبهشت"), // 02
    listOf("خرداد"), // 03
    listOf("تیر", "ت\u064Aر"), // 04
    listOf("مرداد", "امرداد"), // 05
    listOf("شهریور", "شهر\u064Aور"), // 06
    listOf("مهر"), // 07
    listOf("آبان", "ابان"), // 08
    listOf("آذر", "اذر"), // 09
    listOf("دی"), // 10
    listOf("بهمن"), // 11
    listOf("اسفند"), // 12
)

/**
 * Compiled Jalaali month-name regexes: one list per month, one regex per
 * spelling of the name, between a day number and a year. Captures: (day, year).
 * Example: "19 دی 1405" → groups ("19", "1405"). Digit normalisation is
 * handled by the caller passing ASCII-converted input.
 */
private val MONTH_NAME_PATTERNS: List<List<Regex>> = JALALI_MONTHS.map { names ->
    names.map {
        // The day, name and year must appear in that order. Months are tried 1..12 and the first
        // matching spelling wins.
        Regex("(\\d{1,2})[$JS_WS]*$it[$JS_WS]*(\\d{4})")
    }
}

private fun div(a: Long, b: Long): Long = a / b

/**
 * Floor modulo, so the result takes the sign of b: mod(-1, 4) = 3. div truncates toward zero
 * instead.
 */
private fun mod(a: Long, b: Long): Long = a - b * Math.floorDiv(a, b)

/**
 * Jalaali calendar data for year [jy]: the matching Gregorian year, the
 * Gregorian March day on which the Jalaali year starts, and the position in
 * the leap cycle (0 means a leap year).
 */
private fun jalCal(jy: Long): JalCal {
    val breaks = longArrayOf(
        -61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
        1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178,
    )
    val gy = jy + 621
    var jp = breaks[0]
    // Valid only for -61 <= jy < 3178; anything else throws IllegalArgumentException.
    require(jy >= jp && jy < breaks[19]) { "jalaali year out of range" }

    var leapJ = -14L
    var jump = 0L
    var i = 1
    while (i < 20) {
        val jm = breaks[i]
        jump = jm - jp
        if (jy < jm) break
        leapJ += div(jump, 33) * 8 + div(jump % 33, 4)
        jp = jm
        i++
    }
    var n = jy - jp
    leapJ += div(n, 33) * 8 + div(n % 33 + 3, 4)
    if (jump % 33 == 4L && jump - n == 4L) leapJ += 1
    val leapG = div(gy, 4) - div((div(gy, 100) + 1) * 3, 4) - 150
    // Gregorian March day of the first day of the Jalaali year, e.g. 20 or 21.
    val march = 20 + leapJ - leapG
    if (jump - n < 6) n = n - jump + div(jump + 4, 33) * 33
    var leap = mod(mod(n + 1, 33) - 1, 4)
    if (leap == -1L) leap = 4
    return JalCal(gy, march, leap)
}

fun isLeapJalaaliYear(jy: Int): Boolean = jalCal(jy.toLong()).leap == 0L

/** Gregorian date to Julian day number. */
private fun g2d(gy: Long, gm: Long, gd: Long): Long =
    div((gy + div(gm - 8, 6) + 100100) * 1461, 4) + div(153 * ((gm + 9) % 12) + 2, 5) + gd - 34840408 -
        div(div(gy + 100100 + div(gm - 8, 6), 100) * 3, 4) + 752

/** Jalaali date to Julian day number. */
private fun j2d(jy: Long, jm: Long, jd: Long): Long {
    val r = jalCal(jy)
    // Days before month jm: months 1..6 have 31 days and later months 30. For jm = 8: 7*31 - 1*1 =
    // 216 = 6*31 + 30.
    return g2d(r.gy, 3, r.march) + (jm - 1) * 31 - div(jm, 7) * (jm - 7) + jd - 1
}

/** Julian day number to Gregorian date. */
private fun d2g(jdn: Long): GregorianDate {
    var j = 4 * jdn + 139361631
    j += div(div(4 * jdn + 183187720, 146097) * 3, 4) * 4 - 3908
    val i = div(j % 1461, 4) * 5 + 308
    val gd = div(i % 153, 5) + 1
    val gm = div(i, 153) % 12 + 1
    val gy = div(j, 1461) - 100100 + div(8 - gm, 6)
    return GregorianDate(gy.toInt(), gm.toInt(), gd.toInt())
}

fun jalaaliToGregorian(jy: Int, jm: Int, jd: Int): GregorianDate =
    d2g(j2d(jy.toLong(), jm.toLong(), jd.toLong()))

/**
 * Jalaali month-length rule. Months 1..6 are 31 days, months 7..11 are 30,
 * month 12 (Esfand) is 29 in a common year and 30 in a leap year. The leap
 * rule is [isLeapJalaaliYear].
 */
private fun jalaaliMonthDays(jy: Int, jm: Int): Int = when {
    jm <= 6 -> 31
    jm <= 11 -> 30
    isLeapJalaaliYear(jy) -> 30 // Esfand in a leap year
    else -> 29 // Esfand in a common year
}

/**
 * [parsePriceDate] is a regex-based date/time resolver with no side effects
 * that returns an ISO-8601 UTC timestamp with milliseconds, or null.
 * Accepts relative strings ("دیروز", "۳ ساعت پیش", "2 hours ago",
 * "just now"), combined relative spans ("۲ ساعت و ۳۰ دقیقه پیش"),
 * numeric Jalaali/Gregorian dates separated by '/', '-' or '.' with an
 * optional time, and Jalaali month-name dates. nowMs is injected so the
 * function is deterministic in tests.
 */
fun parsePriceDate(raw: String?, nowMs: Long): String? {
    if (raw.isNullOrEmpty()) return null
    // Digits are converted first because the regexes' \d matches only ASCII digits.
    val s = toAsciiDigits(raw).trim()
    if (s.isEmpty()) return null
    val low = s.lowercase()

    // Parsers are tried in this order and the first non-null result wins, so relative words take
    // precedence over any date in the same string.
    parseRelative(low, nowMs)?.let { return ISO_MS.format(Instant.ofEpochMilli(it)) }
    parseAbsolute(s)?.let { return ISO_MS.format(Instant.ofEpochMilli(it)) }
    parseJalaliMonthName(s)?.let { return ISO_MS.format(Instant.ofEpochMilli(it)) }
    return null
}

/** Numeric year-month-day date with an optional HH:mm time. */
private val TRIPLE = Regex("(\\d{4})[/\\-.](\\d{1,2})[/\\-.](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2}))?")

/** Parses Jalaali month-name dates such as "19 فروردین 1402" to UTC midnight epoch-ms. */
private fun parseJalaliMonthName(s: String): Long? {
    for ((index0, patterns) in MONTH_NAME_PATTERNS.withIndex()) {
        val jm = index0 + 1
        for (pattern in patterns) {
            val m = pattern.find(s) ?: continue
            val jd = m.groupValues[1].toIntOrNull() ?: continue
            val jy = m.groupValues[2].toIntOrNull() ?: continue
            // An out-of-range year or day moves on to the next pattern instead of throwing.
            if (jy !in 1280..1520 || jd !in 1..jalaaliMonthDays(jy, jm)) continue
            // Exceptions from the calendar conversion or LocalDate become null, and no further
            // pattern is tried.
            return runCatching {
                val g = jalaaliToGregorian(jy, jm, jd); utcMillis(g.gy, g.gm, g.gd, 0, 0)
            }.getOrNull()
        }
    }
    return null
}

/**
 * hh and mm are not range-checked here. plusHours/plusMinutes carry extra time into the next day,
 * e.g. 24:30 becomes 00:30 the next day.
 */
private fun utcMillis(gy: Int, gm: Int, gd: Int, hh: Int, mm: Int): Long =
    LocalDate.of(gy, gm, gd).atStartOfDay(ZoneOffset.UTC).plusHours(hh.toLong()).plusMinutes(mm.toLong())
        .toInstant().toEpochMilli()

private fun parseAbsolute(s: String): Long? {
    val m = TRIPLE.find(s) ?: return null
    val a = m.groupValues[1].toIntOrNull() ?: return null
    val b = m.groupValues[2].toIntOrNull() ?: return null
    val c = m.groupValues[3].toIntOrNull() ?: return null
    // A missing time means midnight UTC.
    val hh = m.groupValues[4].takeIf { it.isNotEmpty() }?.toIntOrNull() ?: 0
    val mm = m.groupValues[5].takeIf { it.isNotEmpty() }?.toIntOrNull() ?: 0
    // The year range decides the calendar: jalaali years (1280..1520), gregorian years (1900..2200).
    if (b !in 1..12 || c !in 1..31) return null
    // The two year ranges never overlap, so each year selects one calendar. Years outside both
    // ranges give null.
    if (a in 1280..1520) {
        if (c > jalaaliMonthDays(a, b)) return null
        return runCatching {
            val g = jalaaliToGregorian(a, b, c); utcMillis(g.gy, g.gm, g.gd, hh, mm)
        }.getOrNull()
    }
    // Invalid Gregorian days such as Feb 30 make LocalDate.of throw, which becomes null.
    if (a in 1900..2200) {
        return runCatching { utcMillis(a, b, c, hh, mm) }.getOrNull()
    }
    return null
}
