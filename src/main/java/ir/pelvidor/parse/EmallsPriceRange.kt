package ir.pelvidor.parse

/** Minimum and maximum price in toman, each absent when not read. */
@ConsistentCopyVisibility
public data class EmallsPriceRange(
    val minToman: Long? = null,
    val maxToman: Long? = null,
)
