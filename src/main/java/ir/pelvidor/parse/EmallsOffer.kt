/*
 * An offer with a numeric Long price, where only image may be left null.
 */
package ir.pelvidor.parse

data class EmallsOffer(
    val title: String,
    val shopName: String,
    val price: Long,
    val clickUrl: String,
    val image: String? = null,
)
