package ir.pelvidor.parse

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A shop's offer for a product on Torob.
 */
@Serializable
data class TorobOffer(
    @SerialName("shop_name") val shopName: String? = null,
    @SerialName("shop_name2") val shopName2: String? = null,
    val price: Long? = null,
    val availability: Boolean? = null,
    @SerialName("is_price_unreliable") val isPriceUnreliable: Boolean? = null,
    @SerialName("page_url") val pageUrl: String? = null,
)
