/*
 * Models a JSON object with two optional sections under the products_info and
 * products_in_store_info keys.
 */
package ir.pelvidor.sources

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as null through the defaults.
 */
@Serializable
internal data class DetailEnvelope(
    @SerialName("products_info") val productsInfo: ProductsInfo? = null,
    @SerialName("products_in_store_info") val productsInStoreInfo: InStoreInfo? = null,
)
