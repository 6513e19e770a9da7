package ir.pelvidor.android

// U+2066 ... U+2069 isolate a fragment so it reads left-to-right inside a
// right-to-left row.

private val UNKNOWN_FIELD = "—" // U+2014

/**
 * Wraps the value in one isolate pair; an empty value still gets both marks.
 */
private fun ltr(value: String) = "⁦$value⁩"
