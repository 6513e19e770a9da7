@file:JvmName("LoopLagMonitorKt")

package ir.pelvidor.agent

/** How often lag is sampled. */
public const val SAMPLE_INTERVAL_MS: Long = 500L
