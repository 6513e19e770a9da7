package ir.pelvidor.chat

import ir.pelvidor.text.normalize
import ir.pelvidor.wire.PriceWatch
import ir.pelvidor.wire.PriceWatchStatus
import java.time.Instant

/** Alphanumeric words, order-insensitive, so "اپل مک بوک" matches
 * "مک بوک اپل". */
fun normalizeWatchQuery(query: String): String =
    normalize(query)
        .replace(NOT_ALPHANUMERIC, " ")
        .trim()
        .split(' ')
        .filter { it.isNotEmpty() }
        .sorted()
        .joinToString(" ")

/** Normalized queries of the active watches whose expiry has not passed. */
fun WatchesState.watchedQueries(now: Instant = Instant.now()): Set<String> =
    watches.asSequence()
        .filter { it.status == PriceWatchStatus.ACTIVE && !horizonPassed(it, now) }
        .map { normalizeWatchQuery(it.query) }
        .filter { it.isNotEmpty() }
        .toSet()

private fun horizonPassed(watch: PriceWatch, now: Instant): Boolean {
    val expiresAt = runCatching { Instant.parse(watch.expiresAt) }.getOrNull()
    // A missing or unparseable expiry never counts as passed, so that watch stays listed. An
    // expiry equal to now counts as passed.
    return expiresAt?.let { !it.isAfter(now) } == true
}

/**
 * Letters and digits of any script are kept, so Persian words survive. Each run of other
 * characters becomes one space.
 */
private val NOT_ALPHANUMERIC = Regex("[^\\p{L}\\p{N}]+")
