package ir.pelvidor.parse

import ir.pelvidor.wire.Currency

/**
 * A price read off an offer row, with its currency and optional monthly price.
 */
internal class RowPrice(val price: Long, val currency: Currency, val monthlyPrice: Long?)
