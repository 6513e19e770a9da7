package ir.pelvidor.sources

import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource

/**
 * Crawler orchestration constants and helpers.
 */

/** JSON source wall-clock budget (ms). */
const val JSON_SOURCE_BUDGET_MS: Long = 20_000

/** Server-held margin (ms). */
const val SERVER_MARGIN_MS: Long = 12_000

/** Abort grace period (ms). */
const val ABORT_GRACE_MS: Long = 2_000

/** Step cap per source. */
private const val MAX_STEPS_PER_SOURCE = 40

/** The fast sources crawled together. */
internal val FAST_SOURCES: Set<PriceQuoteSource> = setOf(
    PriceQuoteSource.DIGIKALA, PriceQuoteSource.BAMA, PriceQuoteSource.DIVAR, PriceQuoteSource.HAMRAH,
)

/** Self-paced sources. */
internal val SELF_PROGRESS_SOURCES: Set<PriceQuoteSource> = setOf(
    PriceQuoteSource.TOROB, PriceQuoteSource.EMALLS,
)

/** The optional source. */
internal val OPTIONAL_SOURCES: Set<PriceQuoteSource> = setOf(PriceQuoteSource.GOOGLE)

/** Monotonic clock in milliseconds. */
internal fun monotonicMs(): Long = System.nanoTime() / 1_000_000

/** Serialized (wire) name of a [PriceQuoteSource]. */
fun wireName(source: PriceQuoteSource): String =
    PriceQuoteSource.serializer().descriptor.getElementName(source.ordinal)

/**
 * Wire names of the [filtered] sources that also appear in [delivered], in [filtered] order;
 * null when there are none.
 */
fun filteredSourcesOf(
    filtered: Set<PriceQuoteSource>,
    delivered: Map<PriceQuoteSource, List<PriceQuote>>,
): List<String>? =
    filtered.filter { delivered.containsKey(it) }.map { wireName(it) }.takeIf { it.isNotEmpty() }
