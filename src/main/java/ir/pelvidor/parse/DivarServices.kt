package ir.pelvidor.parse

import ir.pelvidor.text.makeScorer
import ir.pelvidor.wire.ServiceProvider

/** Separator between the posted time and the location in a row's bottom description. */
private const val POSTED_IN = " \u062f\u0631 "

/** Split a bottom description "<time> در <location>" into its posted time and
 *  location. Without a usable separator the whole text is taken as the location. */
fun splitPostedLocation(raw: String?): PostedLocation {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return PostedLocation()
    val i = s.lastIndexOf(POSTED_IN)
    // The last separator wins. One at index 0 means there is no posted time, so the text falls
    // through to the location path.
    if (i > 0) {
        val postedAt = s.substring(0, i).trim()
        // Offset 3 stops before the separator's trailing space, which trim() removes.
        val location = s.substring(i + 3).trim()
        if (location.isNotEmpty()) {
            return PostedLocation(postedAt.ifEmpty { null }, location)
        }
    }
    // When cleanLocation gives null, the trimmed text itself is the location.
    return PostedLocation(location = cleanLocation(s) ?: s)
}

/** Turn one widget into a [ServiceProvider], or null when it is not a `POST_ROW`
 *  listing with a token and a non-blank title. */
fun widgetToProvider(widget: DivarWidget): ServiceProvider? {
    if (widget.widgetType != "POST_ROW") return null
    val data = widget.data ?: return null
    // Prefer the action payload's token, falling back to the row's own token.
    val token = (data.action?.payload?.token ?: data.token)?.takeIf { it.isNotEmpty() } ?: return null
    val title = data.title.orEmpty().trim().take(300)
    if (title.isEmpty()) return null
    val location = splitPostedLocation(data.bottomDescriptionText)
    return ServiceProvider(
        title,
        "https://divar.ir/v/$token",
        "divar.ir",
        location.location,
        location.postedAt,
        httpsImage(data.imageUrl),
    )
}

/** Map the widgets to providers, sort them by token score best-first (ties keep
 *  the response's order) and take at most [cap]. */
fun parseDivarServices(
    json: DivarSearchResponse,
    query: String,
    cap: Int,
): List<ServiceProvider> {
    val scorer = makeScorer(query)
    // Index i is taken before non-listings are dropped, which fixes tie order to response
    // position. A negative cap makes take() throw.
    return (json.listWidgets ?: emptyList())
        .mapIndexedNotNull { i, widget -> widgetToProvider(widget)?.let { sp -> Triple(sp, scorer.tokenScore(sp.title), i) } }
        // Best match first; ties keep the original order.
        .sortedWith(compareByDescending<Triple<ServiceProvider, Int, Int>> { it.second }.thenBy { it.third })
        .take(cap)
        .map { it.first }
}
