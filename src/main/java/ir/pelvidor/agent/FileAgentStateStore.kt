package ir.pelvidor.agent

import java.io.File

/**
 * File-per-key [AgentStateStore]: one file per key under [dir], written via a
 * tmp file and rename; failures are swallowed. A lock serializes access.
 */
public class FileAgentStateStore(private val dir: File) : AgentStateStore {
    private val lock = Any()
    override fun read(key: String): String? = synchronized(lock) {
        runCatching { fileFor(key).takeIf { it.isFile }?.readText() }.getOrNull()
    }

    override fun write(key: String, value: String) {
        synchronized(lock) {
            runCatching {
                dir.mkdirs()
                val target = fileFor(key)
                val tmp = File(dir, "${target.name}.tmp")
                tmp.writeText(value)
                if (!tmp.renameTo(target)) {
                    target.delete()
                    tmp.renameTo(target)
                }
            }
        }
    }

    override fun delete(key: String) {
        synchronized(lock) {
            runCatching { fileFor(key).delete() }
        }
    }

    private fun fileFor(key: String): File = File(dir, key.replace(Regex("[^A-Za-z0-9._-]"), "_"))
}
