/*
 * Pairs a minimum and a maximum price as Long values.
 */
package ir.pelvidor.parse

data class EmallsPriceBounds(
    val min: Long,
    val max: Long,
)
