package ir.pelvidor.text

import ir.pelvidor.wire.Currency

/** A parsed price: the amount [price] and its [currency]. */
data class ParsedPrice(val price: Long, val currency: Currency)
