package ir.pelvidor.agent

import ir.pelvidor.wire.CrawlResult

/** Copy of one pending entry. */
public data class PendingEntry(
    val result: CrawlResult,
    val expiresAt: Long,
    val attempts: Int,
)
