package ir.pelvidor.parse

import ir.pelvidor.wire.RateInstrument

/** A CBI official reference rate for one instrument. */
data class OfficialRate(
    val instrument: RateInstrument,
    /** Official rate in IRT (toman) per currency unit; > 0. */
    val price: Double,
)
