package ir.pelvidor.parse

import ir.pelvidor.wire.PriceQuote

/** One in-store shop: its price quote paired with the [TorobInStoreOffer] it came from. */
data class InStoreRow(
    val quote: PriceQuote,
    val offer: TorobInStoreOffer,
)
