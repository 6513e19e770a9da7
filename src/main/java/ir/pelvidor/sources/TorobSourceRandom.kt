/*
 * Wraps Math.random as a plain () -> Double value that callers can pass around.
 */
package ir.pelvidor.sources

// Randomness source: uniform [0,1).
internal object TorobSourceRandom : () -> Double {
    /**
     * Math.random draws from one generator shared by the whole JVM.
     */
    override fun invoke(): Double = Math.random()
}
