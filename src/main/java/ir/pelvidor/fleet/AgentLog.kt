package ir.pelvidor.fleet

/**
 * The agent's diagnostic sink.
 */
fun interface AgentLog {
    /**
     * Takes one complete message per call; the sink decides its destination.
     */
    fun log(message: String)
}
