/*
 * Holds one search result entry decoded with kotlinx.serialization; every field is nullable and
 * defaults to null, so entries missing any key still decode.
 */
package ir.pelvidor.parse

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map through SerialName, while name1 and price are read under their own
 * property names.
 */
@Serializable
data class TorobSearchResult(
	val name1: String? = null,
	val price: Long? = null,
	@SerialName("shop_text") val shopText: String? = null,
	@SerialName("web_client_absolute_url") val webClientAbsoluteUrl: String? = null,
	@SerialName("image_url") val imageUrl: String? = null,
	@SerialName("is_adv") val isAdv: Boolean? = null,
	@SerialName("random_key") val randomKey: String? = null,
	@SerialName("delivery_city_flag") val deliveryCityFlag: String? = null,
	@SerialName("delivery_city_name") val deliveryCityName: String? = null,
)
