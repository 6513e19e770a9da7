package ir.pelvidor.text

/** A Gregorian calendar date. */
data class GregorianDate(val gy: Int, val gm: Int, val gd: Int)
