package ir.pelvidor.parse

import ir.pelvidor.text.makeScorer
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource
import java.time.Instant
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.text.RegexOption

public val SUPPORTED_DOMAINS: List<String> =
    listOf(
        "torob.com",
        "digikala.com",
        "emalls.ir",
        "bama.ir",
        "divar.ir",
        "hamrah-mechanic.com",
    )

/**
 * Hosts that never qualify as a shop purchase page. This is the single
 * exclusion list used by both candidate picking and redirect resolution.
 */
public val NON_SHOP_DOMAINS: List<String> =
    listOf(
        // Our own domain: a Google result can point back at pelvidor.ir.
        "pelvidor.ir",
        "google.com",
        "google.ir",
        "gstatic.com",
        "googleusercontent.com",
        "googleapis.com",
        "youtube.com",
        "youtu.be",
        "aparat.com",
        "namasha.com",
        "wikipedia.org",
        "wikifa.org",
        "instagram.com",
        "facebook.com",
        "twitter.com",
        "x.com",
        "t.me",
        "telegram.me",
        "telegram.org",
        "linkedin.com",
        "pinterest.com",
        "reddit.com",
    )

private val GOOGLE_HOST: Regex = Regex("(^|\\.)google\\.")

private val META_REFRESH: Regex =
    Regex(
        "<meta\\b[^>]*\\bhttp-equiv\\s*=\\s*[\"']?refresh\\b[^>]*>",
        RegexOption.IGNORE_CASE,
    )

private val META_CONTENT: Regex =
    Regex(
        "\\bcontent\\s*=\\s*([\"'])([^\"']*)\\1",
        RegexOption.IGNORE_CASE,
    )

/**
 * Only "N; url=target" with a 1 to 3 digit delay and an unquoted, space-free target is read, so
 * the longest wait is 999 s.
 */
private val REFRESH_CONTENT: Regex =
    Regex(
        "^[ \\t]*(\\d{1,3})[ \\t]*;[ \\t]*url[ \\t]*=[ \\t]*([^ \\t\"']+)[ \\t]*$",
        RegexOption.IGNORE_CASE,
    )

/**
 * True when the URL points at Google's `/sorry/` page, which is served when
 * Google is showing a captcha. An unparseable URL is checked for `/sorry/` as text.
 */
public fun isBlockedSerpUrl(href: String): Boolean {
    if (href.isEmpty()) return false
    val parsed = href.toHttpUrlOrNull()
    // With no parsed host, any "/sorry/" in the text counts as blocked.
    if (parsed == null) return href.contains("/sorry/")
    if (!GOOGLE_HOST.containsMatchIn(parsed.host)) return false
    return parsed.encodedPath.startsWith("/sorry/")
}

/**
 * True when the platform's SERP read flagged Google's anti-bot gate or its URL
 * is Google's `/sorry/` page.
 */
public fun isSerpChallenged(serp: SerpExtract): Boolean {
    if (serp.challenged == true) return true
    return isBlockedSerpUrl(serp.url)
}

/**
 * The leading dot keeps "evil-torob.com" from matching "torob.com".
 */
private fun suffixMatch(
    host: String,
    domain: String,
): Boolean = (host == domain || host.endsWith(".$domain"))

/**
 * Unwraps Google's `/url` tracking redirect, reading `q` then `url`. Any
 * non-Google or non-`/url` input returns verbatim.
 */
public fun unwrapGoogleRedirect(rawUrl: String): String {
    val parsed = rawUrl.toHttpUrlOrNull()
    if (parsed != null && GOOGLE_HOST.containsMatchIn(parsed.host)) {
        if (parsed.encodedPath == "/url") {
            val target = parsed.queryParameter("q") ?: parsed.queryParameter("url")
            if (!target.isNullOrEmpty()) return target
        }
    }
    return rawUrl
}

/**
 * True when the unwrapped result still points at Google on a `/goto` path.
 */
public fun isGoogleGoto(rawUrl: String): Boolean {
    val parsed = rawUrl.toHttpUrlOrNull() ?: return false
    return GOOGLE_HOST.containsMatchIn(parsed.host) && parsed.encodedPath == "/goto"
}

/**
 * True when the host is (or is a subdomain of) one of [SUPPORTED_DOMAINS].
 */
public fun isSupportedDomain(host: String): Boolean = SUPPORTED_DOMAINS.any { suffixMatch(host, it) }

private fun isNonShop(host: String): Boolean = NON_SHOP_DOMAINS.any { suffixMatch(host, it) }

/**
 * Picks up to [limit] unique candidate shop hosts from SERP [results], ordered by
 * title score against [query] (highest first), then by Google rank. A result whose
 * unwrapped URL is still a Google `/goto` becomes a redirect candidate (host from
 * the listed site); one candidate per host, its earliest-ranked result kept.
 */
public fun pickCandidates(
    results: List<SerpResult>,
    query: String,
    limit: Int,
): List<CandidateShop> {
    val scorer = makeScorer(query)
    // Insertion order and the stored index keep Google rank for the tie-break.
    val picked = LinkedHashMap<String, Pair<CandidateShop, Int>>()
    for ((idx, result) in results.withIndex()) {
        val unwrapped = unwrapGoogleRedirect(result.url)
        val isGoto = isGoogleGoto(unwrapped)
        // A /goto URL's host is Google, so the shop host comes from the displayed site instead.
        val host = if (isGoto) hostOf(result.display) else hostOf(unwrapped)
        if (host == null) continue
        if (isSupportedDomain(host)) continue
        if (isNonShop(host)) continue
        // The earliest-ranked result per host wins; later duplicates are dropped.
        if (picked.containsKey(host)) continue
        picked[host] = CandidateShop(host, unwrapped, result.title, isGoto) to idx
    }
    val ordered =
        picked.values.sortedWith(Comparator { a, b ->
            val cmp = scorer.score(b.first.title).compareTo(scorer.score(a.first.title))
            if (cmp != 0) return@Comparator cmp
            a.second.compareTo(b.second)
        })
    // take throws on a negative limit; zero yields an empty list.
    return ordered.take(limit).map { it.first }
}

/**
 * Decides a redirect candidate's fetch target from a no-follow fetch to its
 * `/goto` URL. The 3xx `Location` becomes the base-domain-matched destination; no
 * valid same-base 3xx → null so an off-site earns no trust.
 */
public fun resolveGotoCandidate(
    cand: CandidateShop,
    status: Int,
    location: String?,
): CandidateShop? {
    // Non-redirect candidates pass through whatever the status.
    if (!cand.redirect) return cand
    if (status in 300..399 && !location.isNullOrEmpty()) {
        val dest = hostOf(location) ?: return null
        // Either direction counts, so "example.com" may land on "shop.example.com" and the
        // reverse.
        val sameBase = suffixMatch(dest, cand.host) || suffixMatch(cand.host, dest)
        if (!sameBase) return null
        if (isSupportedDomain(dest) || isNonShop(dest)) return null
        return CandidateShop(dest, location, cand.title)
    }
    return null
}

/**
 * Reads the next hop of a `/goto` interstitial page: the first static
 * `<meta http-equiv="refresh">` whose target is still an HTTPS `/goto` on the same
 * Google host yields the wait and the next URL. Anything else returns null.
 */
public fun gotoInterstitialNext(
    html: String?,
    gotoUrl: String,
): GotoHop? {
    if (html.isNullOrEmpty()) return null
    // Only the first refresh tag is read.
    val tag = META_REFRESH.find(html)?.value ?: return null
    // Group 2 is the value inside matching quotes; an unquoted content attribute is not read.
    val content = META_CONTENT.find(tag)?.groupValues?.get(2) ?: return null
    val hop = REFRESH_CONTENT.find(content) ?: return null
    val goto = gotoUrl.toHttpUrlOrNull() ?: return null
    // Attribute values arrive HTML-escaped; the target may be relative to gotoUrl.
    val target = goto.resolve(hop.groupValues[2].replace("&amp;", "&")) ?: return null
    // Trust step: HTTPS, same host, still a /goto, with a real payload url.
    if (!target.isHttps || target.host != goto.host || target.encodedPath != "/goto") {
        return null
    }
    // A refresh pointing back at the same URL would loop, so it stops here.
    if (target.queryParameter("url").isNullOrEmpty() || target.toString() == goto.toString()) {
        return null
    }
    // For example "3; url=..." gives a 3000 ms wait.
    return GotoHop(target.toString(), hop.groupValues[1].toLong() * 1000)
}

/**
 * Builds a [PriceQuote] from a captured candidate page. Returns null when no price
 * or no title-derived name is read. [now] is the ISO-8601 retrieval instant.
 */
public fun buildGoogleQuote(
    page: ShopPage,
    host: String,
    now: String,
    query: String? = null,
): PriceQuote? {
    val reading = readShopPrice(page, query) ?: return null
    // Empty values fall through; page.title is used even if empty, then rejected below.
    val rawName =
        reading.name
            ?.takeIf { !it.isEmpty() }
            ?: page.ogTitle?.takeIf { !it.isEmpty() }
            ?: page.h1?.takeIf { !it.isEmpty() }
            ?: page.title
    val name = cleanTitle(rawName)
    if (name.isEmpty()) return null
    // An unparseable now leaves updated null instead of failing the quote.
    val nowMillis = runCatching { Instant.parse(now).toEpochMilli() }.getOrNull()
    val updated = nowMillis?.let { readPriceUpdatedAt(page, it) }
    return PriceQuote(
        source = PriceQuoteSource.GOOGLE,
        site = host,
        title = name,
        price = reading.price,
        currency = Currency.IRT,
        url = page.url,
        fetchedAt = now,
        image = readShopImage(page),
        priceUpdatedAt = updated,
    )
}
