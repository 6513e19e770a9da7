package ir.pelvidor.parse

import kotlinx.serialization.Serializable

/**
 * A single selectable option of a product variant.
 *
 * @param value Machine value of the option.
 * @param label Display label (defaults to empty).
 */
@Serializable
data class ShopVariantOption(
    val value: String,
    val label: String = "",
)
