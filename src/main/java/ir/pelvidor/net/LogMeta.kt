package ir.pelvidor.net

import ir.pelvidor.wire.PriceQuoteSource

/** What a logged fetch was for: the source, its phase, and an optional label such as the shop host. */
data class LogMeta(
    val source: PriceQuoteSource,
    val phase: String,
    val label: String? = null,
)
