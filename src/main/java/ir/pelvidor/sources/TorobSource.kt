package ir.pelvidor.sources

import ir.pelvidor.agent.AgentStateStore
import ir.pelvidor.agent.CooldownState
import ir.pelvidor.agent.SourceCooldown

/**
 * Wrap a source's [SourceCooldown] with persistence via [AgentStateStore] under [key]. Every state
 * change is written to the store, and any saved state is restored on creation.
 */
fun persistedCooldown(
  store: AgentStateStore, key: String, baseMs: Long, maxMs: Long,
  escalationResetMs: Long, label: String, jitterRatio: Double,
  now: () -> Long, random: () -> Double,
): SourceCooldown {
  // The callback writes every state change under key, so the cooldown survives restarts through
  // the store.
  val cooldown = SourceCooldown(
    baseMs, maxMs, escalationResetMs, label, jitterRatio, now, random,
    { store.write(key, it.encode()) },
  )
  // Saved state is applied after construction; when decode returns null, the fresh cooldown is
  // kept.
  CooldownState.decode(store.read(key))?.let { cooldown.restore(it) }
  return cooldown
}
