package ir.pelvidor.android.ui.chat

import ir.pelvidor.wire.ListingCondition
import ir.pelvidor.wire.PriceQuote

/** Labels and formatters used by the share feature. */
data class ShareLabels(
    val cheapest: String,
    val unusualPrice: String,
    val installment: String,
    val bait: String,
    val agency: String,
    val privateSeller: String,
    val verifiedInPerson: String,
    val photosNotOfProperty: String,
    val oldPrice: String,
    val noResult: String,
    val money: (PriceQuote) -> String,
    val condition: (ListingCondition) -> String,
    val partner: String,
    val cityMaybe: (String) -> String,
    val inPerson: String,
    val listing: ListingLabels,
)
