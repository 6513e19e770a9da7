@file:JvmName("PendingResultsKt")

package ir.pelvidor.agent

/** How long an unacked result stays deliverable. */
public const val DEFAULT_TTL_MS: Long = 180_000L
