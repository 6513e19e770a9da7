package ir.pelvidor.parse

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single in-store offer. Every field is optional and defaults to null when absent.
 */
@Serializable
data class TorobInStoreOffer(
    val prk: String? = null,
    val name2: String? = null,
    @SerialName("shop_name") val shopName: String? = null,
    @SerialName("shop_name2") val shopName2: String? = null,
    val price: Long? = null,
    @SerialName("is_price_unreliable") val isPriceUnreliable: Boolean? = null,
    @SerialName("last_price_change_date") val lastPriceChangeDate: String? = null,
    val address: String? = null,
    @SerialName("page_url") val pageUrl: String? = null,
)
