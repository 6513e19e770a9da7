/*
 * Holds three Long values, gy, march and leap, as plain fields.
 */
package ir.pelvidor.text

internal class JalCal(val gy: Long, val march: Long, val leap: Long)
