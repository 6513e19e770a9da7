package ir.pelvidor.parse

/**
 * A single offer read off a page: its amount, the text that follows it, and whether the page
 * writes a price range.
 */
internal class OfferRead(
    /** The amount text. */
    val amount: String,
    /** The currency text that follows the amount, if any. */
    val currency: String?,
    /** True iff the offer is written as a range. */
    val range: Boolean,
)
