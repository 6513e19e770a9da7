package ir.pelvidor.parse

/**
 * An amount in Toman; [rial] flags whether it was given in Rial.
 */
data class TomanAmount(val toman: Long, val rial: Boolean)
