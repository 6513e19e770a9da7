/*
 * Serializable middle step holding cars; a missing cars key decodes to null.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
data class HamrahPageProps(
    val cars: HamrahCars? = null,
)
