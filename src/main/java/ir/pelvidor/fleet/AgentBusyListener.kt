package ir.pelvidor.fleet

/**
 * Notified when the agent switches between idle (false) and busy (true).
 */
fun interface AgentBusyListener {
    /**
     * Receives only the state just entered, not the previous one.
     */
    fun onBusyChanged(busy: Boolean)
}
