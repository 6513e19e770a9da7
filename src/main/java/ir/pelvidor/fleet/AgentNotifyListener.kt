package ir.pelvidor.fleet

import ir.pelvidor.wire.NotifyPush

/**
 * Receives server-pushed agent notifications ([NotifyPush]), one at a time.
 */
fun interface AgentNotifyListener {
    /**
     * Called once for each push the server sends.
     */
    fun onNotify(push: NotifyPush)
}
