package ir.pelvidor.chat

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FunnelReporter(
    private val ledger: FunnelLedger,
    private val scope: CoroutineScope,
    private val send: suspend (installId: String, event: AppFunnelEvent) -> Unit,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    private val sending = Mutex()

    /**
     * Start the funnel.
     *
     * @param freshInstall true only when this is a genuinely new install. Only then does reporting
     *   turn on and `first_open` get recorded. The decision is made once, on the first start (when no
     *   install id exists yet), so it can't flip later.
     */
    fun start(freshInstall: Boolean) {
        if (ledger.installId == null) {
            ledger.installId = newId()
            ledger.enabled = freshInstall
            if (freshInstall) {
                ledger.reached = setOf(AppFunnelEvent.FIRST_OPEN.wire)
            }
        }
        flush()
    }

    /** Mark a step as reached and report it once. Ignored while reporting is disabled (non-fresh
     *  install) or before [start]. */
    fun reach(event: AppFunnelEvent) {
        // Ignore unless reporting is enabled (fresh install) AND started (an install id exists).
        if (!ledger.enabled || ledger.installId == null) return
        if (event.wire in ledger.reached) return
        ledger.reached = ledger.reached + event.wire
        flush()
    }

    /** Report every reached-but-unsent event; failed sends stay pending for a later flush. */
    private fun flush() {
        if (!ledger.enabled) return
        val id = ledger.installId ?: return
        val pending = AppFunnelEvent.entries.filter { it.wire in ledger.reached && it.wire !in ledger.sent }
        if (pending.isEmpty()) return
        scope.launch {
            // One flush sends at a time, so an event another flush already sent is skipped.
            sending.withLock {
                for (event in pending) {
                    if (event.wire in ledger.sent) continue
                    runCatching { send(id, event) }
                        .onSuccess { ledger.sent = ledger.sent + event.wire }
                }
            }
        }
    }
}
