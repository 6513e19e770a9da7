package ir.pelvidor.parse

/**
 * One price hit read off a page.
 */
data class PriceHit(
    /** The amount token. */
    val amount: String,
    /** What follows the amount — a currency word, a currency code, or nothing. */
    val currency: String? = null,
    /** The name attached to the hit, if any. */
    val name: String? = null,
    /** True iff the amount is written as a range. */
    val range: Boolean = false,
)
