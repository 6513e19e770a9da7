package ir.pelvidor.chat

interface FunnelLedger {
    /** Opt-in gate. Set once by [FunnelReporter.start] on the first start: true only for a fresh
     *  install, so a pre-existing install never emits. */
    var enabled: Boolean
    var installId: String?
    /** Events this install has reached (wire values). */
    var reached: Set<String>
    /** Events already delivered once (dedupe). */
    var sent: Set<String>
}
