package ir.pelvidor.wire

/** Event names used on the crawl socket. */
object CrawlEvents {
    /** `crawl` — start a crawl. */
    const val CRAWL = "crawl"

    /** `crawl:cancel` — abandon a crawl by id. */
    const val CANCEL = "crawl:cancel"

    /** `crawl:progress` — progress frames of a running crawl. */
    const val PROGRESS = "crawl:progress"

    /** `crawl:log` — log lines of a running crawl. */
    const val LOG = "crawl:log"

    /** `crawl:result` — the final result of a crawl. */
    const val RESULT = "crawl:result"

    /** `notify` — a text alert. */
    const val NOTIFY = "notify"

    /** `probe` — probe a page. */
    const val PROBE = "probe"

    /** `rates` — the gold/currency rates. */
    const val RATES = "rates"

    /** `agent:report` — the agent's report. */
    const val REPORT = "agent:report"
}
