/*
 * Collects all five AgentCapability constants into one list, in the enum's declaration order.
 */
package ir.pelvidor.wire

/**
 * Полный набор возможностей агента ([AgentCapability]).
 */
object AgentCapabilities {
    /**
     * A new AgentCapability constant appears here only if added to this list by hand.
     */
    val ALL: List<AgentCapability> =
        listOf(
            AgentCapability.RATES,
            AgentCapability.PROBE,
            AgentCapability.LISTINGS,
            AgentCapability.WATCH,
            AgentCapability.SERVICES,
        )
}
