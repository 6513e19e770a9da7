/*
 * Keeps state in a map that is lost when the process ends; read, write and delete each lock on the
 * map, so concurrent calls don't overlap.
 */
package ir.pelvidor.agent

/** Process-lifetime store. Use when persistence is not available. */
public class InMemoryAgentStateStore : AgentStateStore {
    private val map = HashMap<String, String>()

    override fun read(key: String): String? = synchronized(map) { map[key] }
    override fun write(key: String, value: String): Unit = synchronized(map) { map[key] = value }
    override fun delete(key: String) { synchronized(map) { map.remove(key) } }
}
