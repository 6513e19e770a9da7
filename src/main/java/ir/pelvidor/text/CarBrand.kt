package ir.pelvidor.text

/** A car brand's aliases and its optional per-source identifiers (`bama`, `hamrah`). */
data class CarBrand(val aliases: List<String>, val bama: String? = null, val hamrah: List<String>? = null)
