package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/** A priced pass offer. */
@Serializable
data class PassOffer(
    val productId: String,
    val days: Long,
    val priceToman: Long,
    /** Optional list price in toman. */
    val listPriceToman: Long? = null,
)
