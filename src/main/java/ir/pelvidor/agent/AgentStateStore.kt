package ir.pelvidor.agent

/**
 * Injectable key/value store for agent state.
 */
public interface AgentStateStore {
    public fun read(key: String): String?
    public fun write(key: String, value: String)
    public fun delete(key: String)
}
