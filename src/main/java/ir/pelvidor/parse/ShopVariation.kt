package ir.pelvidor.parse

import kotlinx.serialization.Serializable

/**
 * A specific purchasable combination of attribute selections.
 *
 * A variation prices a concrete set of attribute selections, e.g. "red /
 * 500g" with its own price. The [attributes] map pairs attribute names to
 * one selected option each.
 *
 * @param attributes Attribute name to chosen option value, e.g. `{"Size":
 *   "500g", "Color": "Red"}`.
 * @param price Price for this exact combination.
 * @param unit Optional unit override for this combination.
 */
@Serializable
data class ShopVariation(
    val attributes: Map<String, String> = emptyMap(),
    val price: String = "",
    val unit: String? = null,
)
