package ir.pelvidor.sources

// Time source: the system clock.
internal object TorobSourceClock : () -> Long {
    /**
     * Wall-clock epoch milliseconds; can jump when the system time changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
