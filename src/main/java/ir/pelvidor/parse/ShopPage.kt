/*
 * Models the data pulled from one shop product page as a kotlinx-serializable record: page text,
 * metadata, JSON-LD blocks, variant choices, prices, contact details and seal link.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when keys are missing; unknown fields come
 * back as null rather than empty.
 */
@Serializable
data class ShopPage(
    val url: String = "",
    val title: String = "",
    val h1: String? = null,
    val ogTitle: String? = null,
    val ogImage: String? = null,
    val jsonLd: List<String> = emptyList(),
    val variations: List<ShopVariation>? = null,
    val chosenVariant: Map<String, String>? = null,
    val variantOptions: Map<String, List<ShopVariantOption>>? = null,
    val formPrice: String? = null,
    val metaPrice: String? = null,
    val metaCurrency: String? = null,
    val updatedText: String? = null,
    val displayPrices: List<String>? = null,
    val displayAmounts: List<String>? = null,
    val addressText: List<String>? = null,
    val phoneText: List<String>? = null,
    val contactUrl: String? = null,
    val trustSealUrl: String? = null,
)
