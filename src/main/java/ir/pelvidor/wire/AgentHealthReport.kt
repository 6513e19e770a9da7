package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * Health telemetry reported by the agent, tagged with the `health` type.
 */
@Serializable
data class AgentHealthReport(
    /** Number of disconnects. */
    val disconnects: Long,
    /** Largest loop lag observed, in milliseconds. */
    val maxLoopLagMs: Long,
    /** Milliseconds since agent start. */
    val uptimeMs: Long,
    /** Number of results not yet delivered. */
    val undeliveredResults: Long,
    val type: String = "health",
    val lastDisconnectReason: String? = null,
    /** Number of dropped log batches, or null if not reported. */
    val droppedLogBatches: Long? = null,
)
