package ir.pelvidor.net

/** Request headers for crawl fetches: a desktop browser's defaults, then the given pairs (later ones win). */
object CrawlHeaders {
    private val DEFAULTS = listOf(
        "User-Agent" to "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36",
        "Accept-Language" to "fa-IR,fa;q=0.9,en-US;q=0.8,en;q=0.7",
    )

    fun of(vararg pairs: Pair<String, String>): Map<String, String> = linkedMapOf(*DEFAULTS.toTypedArray(), *pairs)
}
